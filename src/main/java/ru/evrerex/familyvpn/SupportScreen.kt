/*
 * Builds a support screen as a vertical layout where the signed-in user writes a question, sends
 * it and browses their earlier tickets. The draft is restored from `session.store` under
 * `support_drafts` keyed by the account id, and is written back there after a debounce, before
 * sending and from `saveDraft`. Network calls run on `worker`, and their results come back through
 * `runOnUiThread`. The `sending` and `loading` flags keep each of those calls to one at a time.
 * After `dispose`, results that arrive later no longer touch the views, because `visible` turns
 * false.
 */
package ru.evrerex.familyvpn

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * `originCurrent` is checked before any late result updates the views, and `sessionLost` is called
 * when a failed request finds that the stored account has changed.
 */
class SupportScreen(
    private val activity: Activity,
    private val session: FamilyApplication.Session,
    private val worker: Executor,
    private val originCurrent: () -> Boolean,
    private val sessionLost: () -> Unit,
) : LinearLayout(activity) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The account id is captured once here, and `getJSONObject` throws if there is no account.
     * `sameAccount` later compares the store against this value to detect a switch of account.
     */
    private val userId = session.store.read().getJSONObject("account").getString("id")
    private val draft: SupportDraft
    /**
     * Set when the stored draft cannot be restored; it then blocks editing, saving and sending for
     * the life of this screen.
     */
    private var brokenDraft = false
    private val ink = Color.rgb(232, 245, 252)
    private val muted = Color.rgb(162, 176, 189)
    private val accent = Color.rgb(155, 199, 226)
    private val surface = Color.rgb(21, 30, 40)
    private val border = Color.rgb(40, 55, 70)
    private val input = EditText(activity)
    /**
     * The polite live region makes screen readers announce each new status text.
     */
    private val notice = label("").apply { accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE }
    private val count = label("", 13f)
    private val history: LinearLayout
    /**
     * The insertion-ordered map is keyed by ticket id, so a ticket seen again on a later page
     * replaces its value but keeps its first position.
     */
    private val tickets = linkedMapOf<String, JSONObject>()
    private lateinit var send: Button
    private lateinit var refresh: Button
    private var sending = false
    private var loading = false
    /**
     * A null value means there are no further pages, and `renderHistory` then shows no "load more"
     * button.
     */
    private var nextCursor: String? = null
    private var disposed = false
    /**
     * A single `Runnable` instance is reused so that `removeCallbacks` can cancel a pending
     * debounced save.
     */
    private val delayedSave = Runnable { saveDraft() }

    init {
        draft = try {
            // Both the current and the stored origin and user ids go to `restore`. Any exception,
            // from reading the store or from `restore`, falls back to an empty draft and sets
            // `brokenDraft`.
            val persisted = session.store.read().optJSONObject("support_drafts")?.optJSONObject(userId)
            SupportDraft.restore(
                session.origin.id, userId,
                persisted?.optString("origin_id"),
                persisted?.optString("user_id"),
                persisted?.optString("message").orEmpty(),
                if (persisted == null || persisted.isNull("request_id")) null
                else persisted.getString("request_id")
            )
        } catch (_: Exception) {
            brokenDraft = true
            SupportDraft(session.origin.id, userId)
        }
        orientation = VERTICAL
        addView(label("Поддержка", 28f, ink))
        gap(12)
        addView(label("${session.origin.title} · вопрос администратору", 14f))
        gap(16)
        addView(label("Опишите, что произошло и когда. Имя и логин будут прикреплены к обращению автоматически.", 16f))
        gap(20)
        val editorLabel = label("Ваш вопрос", 14f, ink)
        // A generated id lets `labelFor` tie the caption to the field for accessibility.
        input.id = View.generateViewId()
        editorLabel.labelFor = input.id
        addView(editorLabel)
        gap(8)
        input.setTextColor(ink)
        input.setHintTextColor(muted)
        input.textSize = 16f
        input.hint = "Например: не получается подключиться через мобильный интернет"
        input.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        input.imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        input.importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
        input.isSaveEnabled = false
        input.gravity = Gravity.TOP or Gravity.START
        input.minLines = 5
        input.minHeight = dp(144)
        // `LengthFilter` counts UTF-16 chars, while the counter counts code points against
        // `MAX_CHARS`.
        input.filters = arrayOf(InputFilter.LengthFilter(8000))
        input.background = shape(surface)
        input.setPadding(dp(14), dp(12), dp(14), dp(12))
        // The text is set before the watcher is attached, so the restored text does not schedule a
        // save.
        input.setText(draft.message)
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        gap(8)
        addView(count)
        gap(12)
        send = action("Отправить вопрос", true) { submit() }
        addView(send)
        gap(12)
        addView(notice)
        gap(24)
        addView(label("Мои обращения", 20f, ink))
        gap(8)
        addView(label("Здесь видны отметки о прочтении и закрытии. Обращения другого типа доступа хранятся отдельно.", 14f))
        gap(12)
        refresh = action("Обновить обращения", false) { loadTickets() }
        addView(refresh)
        gap(12)
        history = LinearLayout(activity).apply { orientation = VERTICAL }
        addView(history)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // While the draft is uncertain, edits are not recorded or saved. Otherwise each
                // change re-arms a 500 ms timer, so a quick burst of typing leads to one write.
                if (!draft.uncertain) {
                    draft.edit(s.toString())
                    handler.removeCallbacks(delayedSave)
                    handler.postDelayed(delayedSave, 500)
                }
                updateComposer()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        updateComposer()
        loadTickets()
    }

    /**
     * The result truncates toward zero; for example, 12 at density 2.75 gives 33.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(9).toFloat(); setStroke(dp(1), border)
    }

    private fun label(value: String, size: Float = 14f, color: Int = muted) =
        TextView(activity).apply {
            text = value; textSize = size; setTextColor(color); setLineSpacing(dp(3).toFloat(), 1f)
        }

    private fun gap(size: Int) {
        addView(View(activity), LayoutParams(1, dp(size)))
    }

    private fun action(value: String, primary: Boolean = false, onClick: () -> Unit) =
        Button(activity).apply {
            text = value; textSize = 16f; isAllCaps = false; minHeight = dp(48)
            setTextColor(if (primary) Color.rgb(12, 16, 22) else accent)
            background = shape(if (primary) accent else surface)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            setOnClickListener { onClick() }
        }

    private fun sameAccount(): Boolean {
        // A missing account yields null, which never equals `userId`, so a signed-out store counts
        // as a different account.
        return session.store.read().optJSONObject("account")?.optString("id") == userId
    }

    private fun visible() = !disposed && !activity.isDestroyed && !activity.isFinishing && originCurrent()

    /**
     * The account check inside `update` throws if another account is now stored, and callers catch
     * that. The `support_drafts` object is created on first use. A missing request id is stored as
     * JSON null.
     */
    private fun persist() {
        session.store.update {
            check(it.optJSONObject("account")?.optString("id") == userId)
            val drafts = it.optJSONObject("support_drafts") ?: JSONObject().also { next ->
                it.put("support_drafts", next)
            }
            drafts.put(userId, JSONObject()
                .put("origin_id", session.origin.id)
                .put("user_id", userId)
                .put("message", draft.message)
                .put("request_id", draft.requestId ?: JSONObject.NULL))
        }
    }

    /**
     * Cancels any pending debounce first, so an explicit save and the timer never both write.
     */
    fun saveDraft() {
        handler.removeCallbacks(delayedSave)
        if (brokenDraft || !sameAccount()) return
        try { persist() } catch (_: Exception) {
            notice.text = "Не удалось сохранить черновик в защищённом хранилище. Пока не закрывайте приложение."
        }
    }

    /**
     * Repeat calls do nothing. The draft is saved before `disposed` is set, after which `visible`
     * is false for all later callbacks.
     */
    fun dispose() {
        if (disposed) return
        saveDraft()
        disposed = true
        handler.removeCallbacks(delayedSave)
    }

    private fun updateComposer() {
        // Code points are counted, so an emoji made of a surrogate pair counts as 1 against the
        // limit while taking 2 chars.
        val codePoints = draft.message.codePointCount(0, draft.message.length)
        count.text = "$codePoints / ${SupportDraft.MAX_CHARS} символов"
        count.setTextColor(if (codePoints > SupportDraft.MAX_CHARS) Color.rgb(234, 120, 138) else muted)
        input.isEnabled = !sending && !draft.uncertain && !brokenDraft
        send.text = when {
            sending -> "Отправляем…"
            draft.uncertain -> "Повторить отправку"
            else -> "Отправить вопрос"
        }
        // Send stays enabled for an uncertain draft so the user can retry. It is disabled only
        // while sending, for a broken draft, or when the normalized text is not valid.
        send.isEnabled = !sending && !brokenDraft &&
            SupportDraft.validMessage(SupportDraft.normalizeMessage(draft.message))
        if (brokenDraft) {
            notice.text = "Сохранённый черновик не удалось проверить. Он не удалён. Обратитесь к администратору."
        } else if (draft.uncertain && !sending) {
            notice.text = "Результат отправки пока не подтверждён. Повторная попытка использует тот же запрос и не создаёт дубликат."
        }
    }

    private fun submit() {
        if (sending || brokenDraft || !sameAccount()) return
        // The submission is built and persisted before any network call, so the stored request id
        // and message match what is sent. If either step throws, nothing is sent.
        val submission = try {
            val value = draft.submission()
            persist(); value
        } catch (_: Exception) {
            updateComposer()
            notice.text = "Не удалось защитить черновик. Вопрос не отправлен. Попробуйте ещё раз."
            return
        }
        sending = true
        // Cancels a pending debounced write so it cannot run while the request is in flight; the
        // field is disabled until it ends.
        handler.removeCallbacks(delayedSave)
        updateComposer()
        notice.text = "Отправляем вопрос…"
        worker.execute {
            try {
                val created = session.api.sendSupport(submission)
                // Drop the stored draft only while it is still the one that was sent
                session.store.update {
                    // Any exception here, even after `sendSupport` returned, takes the failure
                    // branch below.
                    check(it.optJSONObject("account")?.optString("id") == userId)
                    val drafts = it.getJSONObject("support_drafts")
                    val current = drafts.getJSONObject(userId)
                    check(current.getString("request_id") == submission.requestId &&
                        current.getString("message") == submission.message)
                    drafts.remove(userId)
                }
                activity.runOnUiThread {
                    draft.delivered(submission)
                    // `sending` is cleared before the visibility check, so a screen that was
                    // hidden and is later shown again is not stuck in the sending state.
                    sending = false
                    if (!visible() || !sameAccount()) return@runOnUiThread
                    input.setText("")
                    updateComposer()
                    notice.text = "Вопрос отправлен. Отметка о прочтении появится в списке ниже."
                    // The new ticket appears at once. The following `loadTickets` call with no
                    // cursor then clears the map and replaces it with the first server page.
                    tickets[created.getString("id")] = created
                    renderHistory()
                    loadTickets()
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    sending = false
                    if (!visible()) return@runOnUiThread
                    // An account switch hands control to `sessionLost` instead of showing the
                    // error on this screen.
                    if (!sameAccount()) return@runOnUiThread sessionLost()
                    updateComposer()
                    notice.text = safeFailure(e) + "\nВопрос и прежний номер запроса сохранены для повторной попытки."
                }
            }
        }
    }

    /**
     * The two rate-limit codes get a fixed message, other `ApiFailure`s show their own message,
     * and every other exception gets a generic network message.
     */
    private fun safeFailure(failure: Exception) = when {
        failure is ApiFailure && failure.code in listOf("rate_limited", "support_rate_limited") ->
            "Достигнут лимит обращений. Повторите попытку позже."
        failure is ApiFailure -> failure.message
        else -> "Не удалось выполнить запрос. Проверьте интернет и повторите попытку."
    }

    private fun loadTickets(cursor: String? = null) {
        // Only one page request runs at a time. A null cursor loads the first page and replaces
        // the list, while a cursor appends the next page.
        if (loading || !sameAccount()) return
        loading = true
        refresh.isEnabled = false
        refresh.text = "Загружаем обращения…"
        worker.execute {
            try {
                val page = session.api.supportTickets(userId, cursor)
                activity.runOnUiThread {
                    loading = false
                    if (!visible() || !sameAccount()) return@runOnUiThread
                    if (cursor == null) tickets.clear()
                    val array = page.getJSONArray("items")
                    for (index in 0 until array.length()) {
                        val ticket = array.getJSONObject(index)
                        tickets[ticket.getString("id")] = ticket
                    }
                    // `isNull` covers both a missing key and JSON null, so neither becomes a
                    // string cursor.
                    nextCursor = if (page.isNull("next_cursor")) null else page.getString("next_cursor")
                    refresh.text = "Обновить обращения"
                    refresh.isEnabled = true
                    renderHistory()
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    loading = false
                    if (!visible()) return@runOnUiThread
                    if (!sameAccount()) return@runOnUiThread sessionLost()
                    refresh.text = "Повторить загрузку"
                    refresh.isEnabled = true
                    // On failure only the rendered list is replaced by the error; the `tickets`
                    // map is kept for the next successful render.
                    history.removeAllViews()
                    history.addView(label(safeFailure(e)))
                }
            }
        }
    }

    /**
     * A closed status takes precedence over `read_at`, so a ticket that was read and then closed
     * shows as closed.
     */
    private fun status(ticket: JSONObject) =
        if (ticket.getString("status") == "closed") "Закрыто"
        else if (!ticket.isNull("read_at")) "Прочитано"
        else "Новое"

    /**
     * `created_at` must be an ISO-8601 instant; any other format throws from `Instant.parse`
     * inside `renderHistory`.
     */
    private fun date(ticket: JSONObject): String =
        DateTimeFormatter
            .ofPattern("dd.MM.yyyy HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(ticket.getString("created_at")))

    /**
     * Rebuilds the whole list from `tickets` on each call. Each ticket is a button showing up to
     * four lines, and tapping it opens a dialog with the full message.
     */
    private fun renderHistory() {
        history.removeAllViews()
        if (tickets.isEmpty()) {
            history.addView(label("Пока нет обращений. Ваш первый вопрос можно отправить выше.", 15f))
        }
        for (ticket in tickets.values) {
            val text = ticket.getString("message")
            val item = action("${status(ticket)} · ${date(ticket)}\n$text") {
                AlertDialog.Builder(activity)
                    .setTitle("${status(ticket)} · ${date(ticket)}")
                    .setMessage(text)
                    .setPositiveButton("Понятно", null).show()
            }.apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                maxLines = 4
                ellipsize = TextUtils.TruncateAt.END
                textSize = 15f
            }
            history.addView(item)
            history.addView(View(activity), LayoutParams(1, dp(12)))
        }
        // The cursor is captured when the list is rendered, and the button is disabled while a
        // load is already in progress.
        nextCursor?.let { cursor ->
            history.addView(action("Загрузить ещё", false) { loadTickets(cursor) }.apply {
                isEnabled = !loading
            })
        }
    }
}
