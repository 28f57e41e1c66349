/*
 * Checks that FullscreenImageActivity shows a picture given either as an address or as a resource
 * id, and that it closes on a tap on the picture or on the close button. The open helper builds
 * the intent from the extras the caller sets and launches it through the shared launch helper.
 */
package com.example.messapp

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import java.util.Base64
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PictureTest {

    private fun open(extra: Intent.() -> Unit) = launch<FullscreenImageActivity>(
        Intent(RuntimeEnvironment.getApplication(), FullscreenImageActivity::class.java).apply(extra)
    ).get()

    @Test
    fun showsPictureServedByServerAndClosesOnTap() {
        val name = newName("pic")
        // The avatar is a 64 by 32 JPEG sent base64-encoded, so a bitmap width of 64 below shows
        // that this picture has loaded.
        request(account(name).token, WsMessage(type = "upload_avatar", avatarBase64 = Base64.getEncoder().encodeToString(jpeg())))
        val activity = open { putExtra("IMAGE_URL", "https://chat-host.example/avatars/$name.jpg") }
        val image = activity.findViewById<ImageView>(R.id.imageFullscreen)
        // The picture loads on other threads, so the looper is idled until the bitmap appears.
        waitUntil { (image.drawable as? BitmapDrawable)?.bitmap?.width == 64 }
        image.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsDrawableWithoutUrlAndClosesWithButton() {
        val activity = open { putExtra("IMAGE_RES_ID", R.mipmap.ic_launcher_round) }
        assertTrue(activity.findViewById<ImageView>(R.id.imageFullscreen).drawable != null)
        activity.click(R.id.buttonClose)
        assertTrue(activity.isFinishing)
    }
}
