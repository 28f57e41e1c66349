/*
 * Shows another user's profile from values passed in the launching intent: a gradient header built
 * from the profile colour, the name and handle, the registration date, an optional bio, badges and
 * the avatar. Tapping the avatar opens FullscreenImageActivity with either a resolved URL or the
 * launcher icon resource. An optional message button forwards the same extras to ChatActivity.
 * After the layout is filled, a coroutine asks MessagingClient whether the user is already a
 * contact, and only then reveals the contact button, wiring it to either addContact or
 * showEditContactDialog, which each send a further request with the SessionManager token and
 * report the result in a toast.
 */
package com.example.messapp

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import coil.load
import com.google.android.material.imageview.ShapeableImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class UserProfileActivity : BaseActivity() {

    /**
     * Profile values are read once from intent extras in onCreate, with blank or fallback
     * defaults, then reused by the click handlers and forwarded unchanged to ChatActivity.
     */
    private lateinit var username: String
    private lateinit var displayName: String
    private lateinit var avatarUrl: String
    private lateinit var profileColor: String
    private lateinit var bio: String
    /**
     * Zero means no date was supplied, and formatDate then shows a dash.
     */
    private var createdAt: Long = 0L
    /**
     * Kept as a field so the coroutine started in onCreate can reveal and rewire it once the
     * contact lookup returns.
     */
    private lateinit var buttonAddContact: ImageButton

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        applyInsetsToTopBar()

        username = intent.getStringExtra("USERNAME") ?: ""
        // A missing display name falls back to the username, so the header is never left without a
        // name.
        displayName = intent.getStringExtra("DISPLAY_NAME") ?: username
        avatarUrl = intent.getStringExtra("AVATAR_URL") ?: ""
        profileColor = intent.getStringExtra("PROFILE_COLOR") ?: "#B388FF"
        bio = intent.getStringExtra("BIO") ?: ""
        createdAt = intent.getLongExtra("CREATED_AT", 0L)

        // Бейджи
        val badges = intent.getStringArrayListExtra("BADGES") ?: arrayListOf()
        val badgeContainer = findViewById<LinearLayout>(R.id.badgeContainer)
        BadgeHelper.renderBadges(badgeContainer, badges, 26)

        // Градиентный хедер по цвету профиля
        val header = findViewById<View>(R.id.colorHeader)
        // If the colour string cannot be parsed, parseColor throws and the catch leaves the header
        // with its layout background. For a base brightness of 0.6, the light stop gets 0.75 and
        // the dark stop 0.45, giving a three-stop diagonal gradient.
        try {
            val base = Color.parseColor(profileColor)
            val light = adjustBrightness(base, 1.25f)
            val dark = adjustBrightness(base, 0.75f)
            header.background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(light, base, dark)
            )
        } catch (_: Throwable) { }

        // Имя — белое поверх цветного хедера
        findViewById<TextView>(R.id.textDisplayName).apply {
            text = displayName
            setTextColor(Color.WHITE)
        }
        findViewById<TextView>(R.id.textUsername).text = "@$username"

        // Дата регистрации
        findViewById<TextView>(R.id.textRegisteredAt).text = formatDate(createdAt)

        // Описание — скрываем если пустое
        val labelBio = findViewById<TextView>(R.id.labelBio)
        val textBio = findViewById<TextView>(R.id.textBio)
        if (bio.isBlank()) {
            labelBio.visibility = View.GONE
            textBio.visibility = View.GONE
        } else {
            labelBio.visibility = View.VISIBLE
            textBio.visibility = View.VISIBLE
            textBio.text = bio
        }

        // Аватар (с фоллбэком на иконку приложения)
        val imageAvatar = findViewById<ShapeableImageView>(R.id.imageAvatar)
        // Values starting with http are used as they are, while other non-blank values are treated
        // as server paths and prefixed with the server base address, so "/a/1.png" becomes a full
        // https address. The placeholder and the error image both show the launcher icon, so a
        // failed load still shows an image.
        val fullAvatar = if (avatarUrl.isNotBlank()) {
            if (avatarUrl.startsWith("http")) avatarUrl else "https://chat-server.example$avatarUrl"
        } else ""

        if (fullAvatar.isNotBlank()) {
            imageAvatar.load(fullAvatar) {
                placeholder(R.mipmap.ic_launcher_round)
                error(R.mipmap.ic_launcher_round)
            }
        } else {
            // Фоллбэк — иконка приложения
            imageAvatar.load(R.mipmap.ic_launcher_round)
        }

        imageAvatar.setOnClickListener {
            // Repeats the resolution above. A blank avatarUrl does not start with http, so it
            // reaches the final branch, and the viewer is given the launcher icon resource instead
            // of a URL.
            val absoluteUrl = if (avatarUrl.startsWith("http")) avatarUrl
            else if (avatarUrl.isNotBlank()) "https://chat-server.example$avatarUrl" else ""
            if (absoluteUrl.isNotBlank()) {
                startActivity(Intent(this@UserProfileActivity, FullscreenImageActivity::class.java).apply {
                    putExtra("IMAGE_URL", absoluteUrl)
                })
            } else {
                startActivity(Intent(this@UserProfileActivity, FullscreenImageActivity::class.java).apply {
                    putExtra("IMAGE_RES_ID", R.mipmap.ic_launcher_round)
                })
            }
        }

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }

        // Кнопка «Написать» показывается только при переданном флаге
        val showMessageButton = intent.getBooleanExtra("SHOW_MESSAGE_BUTTON", false)
        val buttonMessage = findViewById<Button>(R.id.buttonMessage)
        // The button stays hidden unless the caller sets SHOW_MESSAGE_BUTTON. When it is shown, it
        // opens a one-to-one chat, with GROUP_ID -1 and IS_GROUP false marking it as not a group.
        if (showMessageButton) {
            buttonMessage.visibility = View.VISIBLE
            buttonMessage.setOnClickListener {
                startActivity(Intent(this@UserProfileActivity, ChatActivity::class.java).apply {
                    putExtra("USERNAME", username)
                    putExtra("DISPLAY_NAME", displayName)
                    putExtra("AVATAR_URL", avatarUrl)
                    putExtra("PROFILE_COLOR", profileColor)
                    putExtra("BIO", bio)
                    putExtra("GROUP_ID", -1L)
                    putExtra("IS_GROUP", false)
                    putExtra("CREATED_AT", createdAt)
                })
            }
        } else {
            buttonMessage.visibility = View.GONE
        }

        // Кнопка «Добавить в контакты»
        buttonAddContact = findViewById(R.id.buttonAddContact)
        // The button is hidden until the lookup below answers, so it cannot be tapped before its
        // icon and action are set. With no saved token, the coroutine returns early and the button
        // stays hidden.
        buttonAddContact.visibility = View.GONE

        // Проверяем, есть ли уже в контактах
        lifecycleScope.launch {
            val token = SessionManager(this@UserProfileActivity).getToken()
            if (token.isNullOrBlank()) return@launch
            val resp = MessagingClient.send(WsMessage(type = "get_contact_name", username = username, token = token))
            buttonAddContact.visibility = View.VISIBLE
            // A successful response that carries a displayName counts as the user already being a
            // contact, and that name pre-fills the edit dialog. Any other response, including a
            // failed request, offers the add action instead.
            if (resp.success == true && resp.displayName != null) {
                // Уже в контактах — показываем карандаш (редактировать имя)
                buttonAddContact.setImageResource(R.drawable.ic_edit)
                buttonAddContact.setOnClickListener {
                    showEditContactDialog(username, resp.displayName)
                }
            } else {
                // Не в контактах — показываем person_add
                buttonAddContact.setImageResource(R.drawable.ic_person_add)
                buttonAddContact.setOnClickListener {
                    addContact(username)
                }
            }
        }
    }

    /**
     * Sends add_contact with the saved token. On success it recreates the activity, so onCreate
     * runs again and the fresh lookup switches the button to the edit action. On failure it shows
     * the server message, or a generic error text, in a toast. Without a token it returns
     * silently.
     */
    private fun addContact(username: String) {
        lifecycleScope.launch {
            val token = SessionManager(this@UserProfileActivity).getToken() ?: return@launch
            val resp = MessagingClient.send(WsMessage(type = "add_contact", username = username, token = token))
            if (resp.success == true) {
                Toast.makeText(this@UserProfileActivity, "Добавлено в контакты", Toast.LENGTH_SHORT).show()
                recreate()
            } else {
                Toast.makeText(this@UserProfileActivity, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Pre-fills an input with the current contact name. Saving trims the text and does nothing if
     * the result is empty. On success, only the name shown on screen is replaced, and the activity
     * is not reloaded.
     */
    private fun showEditContactDialog(username: String, currentName: String) {
        val input = EditText(this).apply {
            setText(currentName)
            hint = "Локальное имя"
        }
        AlertDialog.Builder(this)
            .setTitle("Имя контакта")
            .setView(input)
            .setPositiveButton("Сохранить") { _, _ ->
                val newName = input.text.toString().trim()
                if (newName.isNotEmpty()) {
                    lifecycleScope.launch {
                        val token = SessionManager(this@UserProfileActivity).getToken() ?: return@launch
                        val resp = MessagingClient.send(WsMessage(
                            type = "update_contact_name",
                            username = username,
                            displayName = newName,
                            token = token
                        ))
                        if (resp.success == true) {
                            Toast.makeText(this@UserProfileActivity, "Имя обновлено", Toast.LENGTH_SHORT).show()
                            findViewById<TextView>(R.id.textDisplayName).text = newName
                        } else {
                            Toast.makeText(this@UserProfileActivity, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Zero or negative timestamps count as missing and return a dash. Any other value is read as
     * epoch milliseconds and formatted as day, full Russian month name and four-digit year.
     */
    private fun formatDate(timestamp: Long): String {
        if (timestamp <= 0) return "—"
        val sdf = SimpleDateFormat("d MMMM yyyy", Locale("ru"))
        return sdf.format(Date(timestamp))
    }

    /**
     * Scales the HSV value component by factor and clamps it to 0..1, keeping hue and saturation.
     * For example, a value of 0.9 times 1.25 gives 1.125, which is clamped to 1.0, so very bright
     * colours lose contrast in the light stop.
     */
    private fun adjustBrightness(color: Int, factor: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] = (hsv[2] * factor).coerceIn(0f, 1f)
        return Color.HSVToColor(hsv)
    }
}
