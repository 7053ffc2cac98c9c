package com.example.contafacil

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Consome todos os eventos de ponteiro indefinidamente, bloqueando toques no conteúdo abaixo. */
private suspend fun AwaitPointerEventScope.consumePointerEvents() {
    while (true) {
        val event = awaitPointerEvent()
        // Each change must be consumed, or content underneath still receives the touch.
        for (change in event.changes) {
            change.consume()
        }
    }
}
