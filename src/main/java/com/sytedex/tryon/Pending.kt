package com.sytedex.tryon

/** A screen capture (its JPEG's path and mode) and/or shared text, waiting for the page once. */
object Pending {

    class Item(val screenshotPath: String?, val mode: String?, val sharedText: String?)

    private var item: Item? = null

    /** A newer capture replaces one not taken; shared text stays beside it. */
    @Synchronized
    fun capture(path: String, mode: String?) {
        item = Item(path, mode, item?.sharedText)
    }

    @Synchronized
    fun share(text: String) {
        item = Item(item?.screenshotPath, item?.mode, text)
    }

    /** Hands over what is pending, once. */
    @Synchronized
    fun take(): Item? = item.also { item = null }
}
