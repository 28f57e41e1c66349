/*
 * Shows and edits the signed-in user's profile: username, display name, bio, profile color and
 * avatar. onCreate seeds the current* fields from SessionManager, fills the editors, builds the
 * color grid and wires listeners. Every text edit and color tap re-runs updateSaveButtonState,
 * which compares the editors and selectedColor against that baseline. saveProfile validates the
 * input, then sends one WsMessage per changed field through MessagingClient, in a fixed order, and
 * stops at the first failure. A picked avatar takes a separate path: it is encoded by encodeImage
 * on the IO dispatcher, uploaded, then reloaded with a cache-busting URL.
 */
package com.example.messapp

import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest

import com.google.android.material.imageview.ShapeableImageView

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileActivity : BaseActivity() {

    private lateinit var editTextUsername: EditText
    private lateinit var editTextDisplayName: EditText
    private lateinit var buttonSave: Button
    private lateinit var imageAvatar: ShapeableImageView
    private lateinit var colorGrid: GridLayout
    private lateinit var colorHeader: View
    private lateinit var editTextBio: EditText

    /**
     * The current* fields hold the last values known to be saved. They are the baseline for change
     * detection and change only after the server reports success.
     */
    private var currentUsername = ""
    private var currentDisplayName = ""
    private var currentColor = "#B388FF"
    private var currentBio = ""
    /**
     * The color chosen in the grid. It differs from currentColor until a save of it succeeds.
     */
    private var selectedColor = "#B388FF"
    /**
     * Whole-string match of lowercase ASCII letters, digits and underscore, 4 to 50 long: "ab_1"
     * passes, "abc" fails on length. Input is lowercased before the check, so "Abcd" is tested as
     * "abcd".
     */
    private val usernameRegex = Regex("^[a-z0-9_]{4,50}$")

    /**
     * List order is grid order. The 12 entries fill two rows at 6 columns and three rows at 4
     * columns.
     */
    private val profileColors = listOf(
        "#B388FF", "#FF6B6B", "#4ECDC4", "#FFD93D", "#6BCB77",
        "#4D96FF", "#FF8C42", "#9B59B6", "#1ABC9C", "#E74C3C",
        "#3498DB", "#F39C12"
    )

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. A null uri (picker cancelled) does nothing.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { uploadAvatar(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        applyInsetsToTopBar()

        val session = SessionManager(this)
        currentUsername = session.getUsername() ?: ""
        // With no stored display name, the username is shown instead.
        currentDisplayName = session.getDisplayName() ?: currentUsername
        currentColor = session.getProfileColor() ?: "#B388FF"
        currentBio = session.getBio() ?: ""
        // Starting equal to currentColor keeps colorChanged false until the user taps a different
        // color.
        selectedColor = currentColor

        editTextUsername = findViewById(R.id.editTextUsername)
        editTextDisplayName = findViewById(R.id.editTextDisplayName)
        editTextBio = findViewById(R.id.editTextBio)
        buttonSave = findViewById(R.id.buttonSave)
        imageAvatar = findViewById(R.id.imageAvatar)
        colorGrid = findViewById(R.id.colorGrid)
        colorHeader = findViewById(R.id.colorHeader)

        // These setText calls run before the TextWatchers are attached, so they do not trigger
        // updateSaveButtonState. The button keeps whatever enabled state the layout gives it.
        editTextUsername.setText(currentUsername)
        editTextDisplayName.setText(currentDisplayName)
        editTextBio.setText(currentBio)

        val createdAt = session.getCreatedAt()
        findViewById<TextView>(R.id.textRegisteredAt).text = formatDate(createdAt)

        // Column count must be set before setupColorGrid, which divides the width by it. For
        // example, 411dp gives 6 columns, 360dp gives 5 and 320dp gives 4.
        val screenWidthDp = resources.configuration.screenWidthDp
        colorGrid.columnCount = when {
            screenWidthDp >= 400 -> 6
            screenWidthDp >= 340 -> 5
            else -> 4
        }

        // Needs currentUsername from the session, since the avatar URL is keyed by it.
        loadCurrentAvatar()

        imageAvatar.setOnClickListener {
            // Built at click time from currentUsername, so after a username change the viewer
            // opens the renamed avatar. The timestamp forces a fresh fetch.
            val url = "https://chat-host.example/avatars/$currentUsername.jpg?v=${System.currentTimeMillis()}"
            val intent = Intent(this, FullscreenImageActivity::class.java).apply {
                putExtra("IMAGE_URL", url)
            }
            startActivity(intent)
        }

        setupColorGrid()
        updateColorPreview(selectedColor)

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.buttonPickPhoto).setOnClickListener { pickImageLauncher.launch("image/*") }

        val rootLayout = findViewById<View>(R.id.rootLayout)
        // Runs on every insets dispatch and sets the margin outright rather than adding to it, so
        // repeated dispatches do not grow it. At density 2.75 with a 66px navigation bar, the
        // margin is 44 + 66 = 110px.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            val navBarBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val basePadding = (16 * resources.displayMetrics.density).toInt()
            val params = buttonSave.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = basePadding + navBarBottom
            buttonSave.layoutParams = params
            insets
        }

        // All three watchers only re-evaluate whether anything differs from the saved values.
        editTextUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateSaveButtonState() }
        })
        editTextDisplayName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateSaveButtonState() }
        })
        editTextBio.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateSaveButtonState() }
        })

        buttonSave.setOnClickListener { saveProfile() }
    }

    /**
     * ts is epoch milliseconds. Zero or negative means no registration time and shows a dash.
     * Month names come from the Russian locale, and the date is in the device time zone.
     */
    private fun formatDate(ts: Long): String {
        if (ts <= 0) return "—"
        val sdf = SimpleDateFormat("d MMMM yyyy", Locale("ru"))
        return sdf.format(Date(ts))
    }

    /**
     * runCatching absorbs the exception Color.parseColor throws for a malformed hex string. In
     * that case the header keeps its previous background.
     */
    private fun updateColorPreview(colorHex: String) {
        runCatching {
            val gd = GradientDrawable()
            gd.shape = GradientDrawable.RECTANGLE
            gd.setColor(Color.parseColor(colorHex))
            colorHeader.background = gd
        }
    }

    /**
     * Tile size is (screen width − 2 × margin) / columns. For example, 1080px with a 48px margin
     * and 6 columns gives 164px tiles and 114px circles. The border is 6dp larger, 130px at
     * density 2.75, so it shows 3dp around each side of the circle.
     */
    private fun setupColorGrid() {
        // Clearing first lets this run again without duplicating tiles.
        colorGrid.removeAllViews()
        val inflater = LayoutInflater.from(this)

        val screenWidth = resources.displayMetrics.widthPixels
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.screen_horizontal_margin)
        val availableWidth = screenWidth - 2 * horizontalMargin
        val columns = colorGrid.columnCount
        val itemWidth = availableWidth / columns

        val circleSizePercent = 0.70
        val circleSize = (itemWidth * circleSizePercent).toInt()
        val borderSize = circleSize + (6 * resources.displayMetrics.density).toInt()

        profileColors.forEach { colorHex ->
            val view = inflater.inflate(R.layout.item_profile_color, colorGrid, false)

            view.layoutParams = (view.layoutParams as GridLayout.LayoutParams).apply {
                width = itemWidth
                height = itemWidth
            }

            val circle = view.findViewById<View>(R.id.colorCircle)
            val selectedBorder = view.findViewById<View>(R.id.colorSelectedBorder)

            circle.layoutParams = circle.layoutParams.apply {
                this.width = circleSize
                this.height = circleSize
            }
            selectedBorder.layoutParams = selectedBorder.layoutParams.apply {
                this.width = borderSize
                this.height = borderSize
            }

            val gd = GradientDrawable()
            gd.shape = GradientDrawable.OVAL
            gd.setColor(Color.parseColor(colorHex))
            circle.background = gd

            // Exact string comparison. A saved color outside profileColors, or written in
            // different letter case, starts with no tile marked.
            selectedBorder.visibility = if (colorHex == selectedColor) View.VISIBLE else View.GONE
            // Hides every tile's border before showing this one, so each child must contain
            // colorSelectedBorder. Re-checking the save state means that tapping the saved color
            // again disables the button.
            view.setOnClickListener {
                selectedColor = colorHex
                for (i in 0 until colorGrid.childCount) {
                    colorGrid.getChildAt(i).findViewById<View>(R.id.colorSelectedBorder).visibility = View.GONE
                }
                selectedBorder.visibility = View.VISIBLE
                updateColorPreview(colorHex)
                updateSaveButtonState()
            }
            colorGrid.addView(view)
        }
    }

    /**
     * Username is trimmed and lowercased before comparison, so " Alex " against a saved "alex"
     * counts as unchanged. An empty username or display name counts as unchanged, but an emptied
     * bio counts as a change.
     */
    private fun updateSaveButtonState() {
        val newUsername = editTextUsername.text.toString().trim().lowercase()
        val newDisplayName = editTextDisplayName.text.toString().trim()
        val newBio = editTextBio.text.toString().trim()

        val usernameChanged = newUsername.isNotEmpty() && newUsername != currentUsername
        val displayChanged = newDisplayName.isNotEmpty() && newDisplayName != currentDisplayName
        val colorChanged = selectedColor != currentColor
        val bioChanged = newBio != currentBio

        buttonSave.isEnabled = usernameChanged || displayChanged || colorChanged || bioChanged
    }

    /**
     * Checks run in order and each failure stops the save with a toast. A missing token closes the
     * screen. The username rule and the 50-character limit apply only to changed fields. An empty
     * display name and a bio over 200 characters are always rejected.
     */
    private fun saveProfile() {
        val newUsername = editTextUsername.text.toString().trim().lowercase()
        val newDisplayName = editTextDisplayName.text.toString().trim()
        val newBio = editTextBio.text.toString().trim()
        val session = SessionManager(this)
        val token = session.getToken()

        if (token.isNullOrBlank()) {
            Toast.makeText(this, "Сессия истекла", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val usernameChanged = newUsername.isNotEmpty() && newUsername != currentUsername
        if (usernameChanged && !newUsername.matches(usernameRegex)) {
            Toast.makeText(this, "Только латиница, цифры и _, от 4 до 50 символов", Toast.LENGTH_LONG).show()
            return
        }
        val displayChanged = newDisplayName.isNotEmpty() && newDisplayName != currentDisplayName
        if (displayChanged && newDisplayName.length > 50) {
            Toast.makeText(this, "Имя не длиннее 50 символов", Toast.LENGTH_LONG).show()
            return
        }
        if (newDisplayName.isEmpty()) {
            Toast.makeText(this, "Имя не может быть пустым", Toast.LENGTH_LONG).show()
            return
        }
        if (newBio.length > 200) {
            Toast.makeText(this, "О себе не длиннее 200 символов", Toast.LENGTH_LONG).show()
            return
        }

        val colorChanged = selectedColor != currentColor
        val bioChanged = newBio != currentBio

        // Disabled before the coroutine starts, so a second tap cannot begin a parallel save.
        buttonSave.isEnabled = false

        // Requests go in the order display name, username, color, bio. Session and baseline are
        // updated right after each success. On failure the loop stops and the button is
        // re-enabled. Fields already saved keep their new baseline, so a retry resends only what
        // still differs.
        lifecycleScope.launch {
            if (displayChanged) {
                val resp = MessagingClient.send(WsMessage("update_display_name", displayName = newDisplayName, token = token))
                if (resp.success != true) {
                    Toast.makeText(this@ProfileActivity, resp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    buttonSave.isEnabled = true
                    return@launch
                }
                session.saveDisplayName(newDisplayName)
                currentDisplayName = newDisplayName
            }
            if (usernameChanged) {
                val resp = MessagingClient.send(WsMessage("update_username", username = newUsername, token = token))
                if (resp.success != true) {
                    Toast.makeText(this@ProfileActivity, resp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    buttonSave.isEnabled = true
                    return@launch
                }
                session.saveUsername(newUsername)
                currentUsername = newUsername
                // The avatar URL is keyed by username, so it is reloaded under the new name.
                loadCurrentAvatar()
            }
            if (colorChanged) {
                val resp = MessagingClient.send(WsMessage("update_profile_color", profileColor = selectedColor, token = token))
                if (resp.success != true) {
                    Toast.makeText(this@ProfileActivity, resp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    buttonSave.isEnabled = true
                    return@launch
                }
                session.saveProfileColor(selectedColor)
                currentColor = selectedColor
            }
            if (bioChanged) {
                val resp = MessagingClient.send(WsMessage("update_bio", bio = newBio, token = token))
                if (resp.success != true) {
                    Toast.makeText(this@ProfileActivity, resp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    buttonSave.isEnabled = true
                    return@launch
                }
                session.saveBio(newBio)
                currentBio = newBio
            }
            Toast.makeText(this@ProfileActivity, "Сохранено", Toast.LENGTH_SHORT).show()
            // Every changed field now matches its baseline, so the button goes back to disabled.
            buttonSave.isEnabled = false
        }
    }

    /**
     * Coil loads asynchronously into imageAvatar and shows the launcher icon both while loading
     * and when the request fails.
     */
    internal fun loadCurrentAvatar() {
        val baseUrl = "https://chat-host.example"
        // The timestamp query parameter bypasses cached copies of the avatar
        val avatarUrl = "$baseUrl/avatars/$currentUsername.jpg?v=${System.currentTimeMillis()}"

        val imageLoader = Coil.imageLoader(imageAvatar.context)
        val request = ImageRequest.Builder(imageAvatar.context)
            .data(avatarUrl)
            .target(imageAvatar)
            .placeholder(R.mipmap.ic_launcher_round)
            .error(R.mipmap.ic_launcher_round)
            .build()
        imageLoader.enqueue(request)
    }

    /**
     * Reading and compressing happen on the IO dispatcher. Execution then resumes on
     * lifecycleScope's main thread, where toasts and view updates are allowed. A null result means
     * the image could not be read or decoded.
     */
    private fun uploadAvatar(uri: Uri) {
        lifecycleScope.launch {
            val base64 = withContext(Dispatchers.IO) { encodeImage(contentResolver, uri) }

            if (base64 == null) {
                Toast.makeText(this@ProfileActivity, "Не удалось обработать картинку", Toast.LENGTH_SHORT).show()
                return@launch
            }

            sendAvatarToServer(base64)
        }
    }

    /**
     * Called from the main-thread coroutine in uploadAvatar, so it can show toasts and call finish
     * directly. On success it reloads the avatar the same way loadCurrentAvatar does. The new
     * timestamp makes the freshly uploaded image load instead of a cached one.
     */
    private suspend fun sendAvatarToServer(base64: String) {
        val session = SessionManager(this)
        val token = session.getToken()

        if (token.isNullOrBlank()) {
            Toast.makeText(this@ProfileActivity, "Сессия истекла", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val request = WsMessage(
            type = "upload_avatar",
            avatarBase64 = base64,
            token = token
        )

        val resp = MessagingClient.send(request)
        if (resp.success == true) {
            Toast.makeText(this@ProfileActivity, "Аватарка обновлена", Toast.LENGTH_SHORT).show()
            val baseUrl = "https://chat-host.example"
            val newUrl = "$baseUrl/avatars/$currentUsername.jpg?v=${System.currentTimeMillis()}"
            val imageLoader = Coil.imageLoader(imageAvatar.context)
            val newRequest = ImageRequest.Builder(imageAvatar.context)
                .data(newUrl)
                .target(imageAvatar)
                .placeholder(R.mipmap.ic_launcher_round)
                .error(R.mipmap.ic_launcher_round)
                .build()
            imageLoader.enqueue(newRequest)
        } else {
            Toast.makeText(this@ProfileActivity, resp.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Reads a picked image, downscales it and encodes it as base64 JPEG; null when it can't be
         * read or decoded. Avatars and chat photos both go through it.
         */
        internal fun encodeImage(resolver: ContentResolver, uri: Uri): String? {
            // Any exception while opening, decoding or compressing becomes a null result.
            return try {
                // A resolver that returns no stream also yields null.
                val inputStream = resolver.openInputStream(uri) ?: return null
                // The whole file is read into memory before decoding.
                val originalBytes = inputStream.readBytes()
                inputStream.close()

                val bitmap = BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size)
                    ?: return null

                // Downscale so that neither side exceeds maxSize, keeping the aspect ratio
                val maxSize = 400
                // Landscape 1200×800 gives ratio 1.5, so 400×266. Portrait 800×1200 gives ratio
                // about 0.667, so 266×400. A square 1000×1000 has ratio 1, takes the else branch
                // and becomes 400×400. Images within 400px keep their size but are still
                // re-encoded below.
                val scaledBitmap = if (bitmap.width > maxSize || bitmap.height > maxSize) {
                    val ratio = bitmap.width.toFloat() / bitmap.height.toFloat()
                    val (newWidth, newHeight) = if (ratio > 1) {
                        maxSize to (maxSize / ratio).toInt()
                    } else {
                        (maxSize * ratio).toInt() to maxSize
                    }
                    Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
                } else {
                    bitmap
                }

                val baos = ByteArrayOutputStream()
                // Always JPEG at quality 85, so PNG transparency is lost.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                val resizedBytes = baos.toByteArray()
                baos.close()

                // NO_WRAP leaves out line breaks, so the result is a single unbroken string for
                // the request field.
                Base64.encodeToString(resizedBytes, Base64.NO_WRAP)
            } catch (e: Exception) {
                null
            }
        }
    }
}
