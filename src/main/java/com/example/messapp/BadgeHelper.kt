/*
 * Maps badge names to drawable icons and fills a horizontal LinearLayout with fixed-size icon
 * views in list order. renderBadges clears the container first, so calling it again on the same
 * view replaces the old icons.
 */
package com.example.messapp

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

object BadgeHelper {

    /**
     * Mutable default size in dp, used when callers omit sizeDp; a change affects only later
     * calls.
     */
    var baseSizeDp: Int = 22

    /**
     * Unknown names give null, and renderBadges skips them.
     */
    fun iconFor(badge: String): Int? = when (badge) {
        "verified" -> R.drawable.ic_badge_verified
        "tester" -> R.drawable.ic_badge_tester
        else -> null
    }

    /**
     * Рисует значки в [container] в порядке списка [badges].
     * Размер значка — [sizeDp]. Если список пуст, контейнер скрывается;
     * неизвестные бейджи пропускаются.
     */
    fun renderBadges(container: LinearLayout, badges: List<String>, sizeDp: Int = baseSizeDp) {
        container.removeAllViews()
        // Only an empty list hides the container; a list of only unknown names leaves it visible
        // with no children.
        if (badges.isEmpty()) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        val dp = container.context.resources.displayMetrics.density
        // Truncated, not rounded: 22 dp at density 2.75 is 60.5, which becomes 60 px.
        val sizePx = (sizeDp * dp).toInt()
        val startMarginPx = (4 * dp).toInt()
        for (badge in badges) {
            val res = iconFor(badge) ?: continue
            val icon = ImageView(container.context).apply {
                setImageResource(res)
                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                    // The 4 dp gap goes before every icon, the first one included.
                    marginStart = startMarginPx
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
            container.addView(icon)
        }
    }
}
