/*
 * Formats a string as a bullet item by prefixing it with "• ".
 */
package com.telravan.ainote

val BulletPrefix: (String) -> CharSequence = { "• $it" }
