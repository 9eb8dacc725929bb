package de.valtara.simplenextcloud

import de.valtara.simplenextcloud.widget.QuickAccessWidget
import de.valtara.simplenextcloud.widget.WidgetConfig
import de.valtara.simplenextcloud.widget.WidgetContent
import de.valtara.simplenextcloud.widget.WidgetSource
import de.valtara.simplenextcloud.widget.WidgetStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetTest : StandInTest() {
    private fun docs(): FileViewModel = model().also { m ->
        remote("Docs/a.txt", "hello")
        m.refresh()
        await { m.state.value.files.isNotEmpty() }
    }

    @Test fun folderSourceFollowsAMovedFolder() {
        val m = docs()
        WidgetStore(app).save(7, WidgetConfig(WidgetSource.FOLDER, "Docs", "Docs", m.state.value.files.single().fileId))
        m.client.move(account, "Docs", "Papers")
        val content = QuickAccessWidget().load(app, 7) as WidgetContent.Ready
        assertEquals(listOf("Papers/a.txt"), content.items.map { it.file.path })
        assertEquals("Papers", WidgetStore(app).config(7)!!.folderPath)
    }

    @Test fun fallsBackToStoredItemsWhenTheServerIsDown() {
        docs()
        WidgetStore(app).save(7, WidgetConfig(WidgetSource.FOLDER, "Docs", "Docs", null))
        QuickAccessWidget().load(app, 7)
        standIn.server.stop(0)
        val content = QuickAccessWidget().load(app, 7) as WidgetContent.Ready
        assertEquals(listOf("Docs/a.txt"), content.items.map { it.file.path })
    }
}
