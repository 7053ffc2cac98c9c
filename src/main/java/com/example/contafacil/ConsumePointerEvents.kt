package com.example.contafacil

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Consome todos os eventos de ponteiro indefinidamente, bloqueando toques no conteúdo abaixo. */
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Never returns; the loop stops only when the pointer-input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        // Consuming every change keeps parent and underlying handlers from reacting to the
        // pointer.
        event.changes.forEach { it.consume() }
    }
}
