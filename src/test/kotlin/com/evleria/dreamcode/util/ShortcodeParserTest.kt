/*
 * Checks ShortcodeParser.parse. Mixed content is split into text, image, card, button and quote
 * blocks in source order, with the text around them trimmed. Shortcodes without what their block
 * needs stay CustomShortcode with their tag, and blank input gives no blocks.
 */
package com.evleria.dreamcode.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ShortcodeParserTest {
    @Test
    fun splitsTextImagesAndShortcodes() {
        val blocks = ShortcodeParser.parse(
            """
            سلام <img src="http://x/a.png"> پایان
            [course_card 42]
            [btn url="http://x/buy"]
            [quote author="مولوی"]متن نقل قول[/quote]
            [card title="Top 10"]
            """.trimIndent()
        )
        assertEquals(
            listOf(
                ContentBlock.Text("سلام"),
                ContentBlock.Image("http://x/a.png"),
                ContentBlock.Text("پایان"),
                ContentBlock.DreamcodeCard(42),
                ContentBlock.Button("مشاهده", "http://x/buy"),
                ContentBlock.Quote("متن نقل قول", "مولوی"),
                ContentBlock.DreamcodeCard(10)
            ),
            blocks
        )
    }

    @Test
    fun incompleteShortcodesStayCustom() {
        val blocks = ShortcodeParser.parse("""[button text="x"][card id="abc"][notice][/notice]""")
        assertEquals(listOf("button", "card", "notice"), blocks.map { (it as ContentBlock.CustomShortcode).tag })
        assertTrue(ShortcodeParser.parse("  ").isEmpty())
    }
}
