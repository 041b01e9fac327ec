package studio.belromex.uzel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Telegram-бот, который выдаёт и продлевает подписку. */
fun openBot(context: Context) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sample_access_bot")))
}
