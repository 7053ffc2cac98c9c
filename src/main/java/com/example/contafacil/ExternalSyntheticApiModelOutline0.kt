/*
 * Declares an empty internal class with no members or behaviour.
 */
package com.example.contafacil

internal class ExternalSyntheticApiModelOutline0_1 {
}
