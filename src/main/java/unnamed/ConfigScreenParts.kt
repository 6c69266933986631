@file:JvmName("ButtonTextKt")

package unnamed

import androidx.compose.runtime.MutableState

/** A button's word. */
class ButtonLabel(private val word: String) : (Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?): Any? {
        (first as ComposeHost).text(word)
        return Unit
    }
}

/** ConfigScreen's button words: the connection check, saving the logs, the subscription update. */
@JvmField val checkConnectionLabel: (Any?, Any?) -> Any? = ButtonLabel("Проверить соединение")
@JvmField val saveLogsLabel: (Any?, Any?) -> Any? = ButtonLabel("Сохранить логи")
@JvmField val updateSubscriptionLabel: (Any?, Any?) -> Any? = ButtonLabel("Обновить подписку")

/** A button's click: runs the handler the state holds (kept current the way rememberUpdatedState does). */
class ButtonClickHandler(private val handler: MutableState<*>, kind: Byte) : Runnable {
    override fun run() {
        (handler.value as () -> Any?).invoke()
    }
}

/** A configuration row's click: hands the entry to the choice handler, then runs the follow-up (the restart). */
class ListItemAction(
    private val entry: ConfigEntry,
    private val onChoose: MutableState<*>,
    private val then: MutableState<*>,
    kind: Byte,
) : Runnable {
    override fun run() {
        (onChoose.value as (ConfigEntry) -> Any?).invoke(entry)
        (then.value as () -> Any?).invoke()
    }
}

/** A configuration row's content: its remarks. */
class ListItemContent(private val entry: ConfigEntry, kind: Byte) : (Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?): Any? {
        (first as ComposeHost).text(entry.remarks)
        return Unit
    }
}
