/*
 * Screen for the paid MessApp Plus offerings. The back button closes it, and the bolts and premium
 * cards each open an information dialog saying purchase is not yet available. The third card opens
 * an external web page.
 */
package com.example.messapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import com.google.android.material.card.MaterialCardView

class MessAppPlusActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messapp_plus)
        applyInsetsToTopBar()

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }

        findViewById<MaterialCardView>(R.id.cardBolts).setOnClickListener {
            // Dialog titles and texts are hard-coded Russian strings, not string resources, so
            // they do not follow the device locale.
            showBuyDialog("Молнии", "Молнии — внутренняя валюта MessApp.\n\nПока покупка недоступна: скоро добавим оплату через банковскую карту и СБП.")
        }
        findViewById<MaterialCardView>(R.id.cardPremium).setOnClickListener {
            showBuyDialog("MessApp Plus", "Premium открывает:\n• Уникальные бейджи\n• Кастомные темы\n• Стикеры и реакции\n• Увеличенные лимиты\n\nСкоро будет доступно.")
        }
        findViewById<MaterialCardView>(R.id.cardMore).setOnClickListener {
            // Hands the link to whatever app handles web URLs, usually the browser, and leaves
            // this screen on the back stack.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://plus-info.example/")))
        }
    }

    /**
     * Purely informational, with no purchase flow. Passing null as the listener means the OK
     * button only dismisses the dialog.
     */
    private fun showBuyDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("ОК", null)
            .show()
    }
}
