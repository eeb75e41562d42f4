package com.sytedex.tryon

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/** Asks for the screen-capture consent and hands it, with the mode, to [BubbleService]. */
class CaptureActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created activity still waits for the answer it asked for.
        if (savedInstanceState == null) {
            val projection = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            startActivityForResult(projection.createScreenCaptureIntent(), 1)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && data != null) {
            startService(
                Intent(this, BubbleService::class.java)
                    .setAction(BubbleService.ACTION_CAPTURE)
                    .putExtra(BubbleService.EXTRA_CONSENT, data)
                    .putExtra(BubbleService.EXTRA_MODE, intent.getStringExtra(BubbleService.EXTRA_MODE)),
            )
        } else {
            BubbleService.captureFailed(this, IllegalStateException("screen capture refused"))
        }
        finish()
    }
}
