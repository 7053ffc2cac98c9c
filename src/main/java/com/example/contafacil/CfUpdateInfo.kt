/*
 * Holds an immutable version name and URL pair with value-based equality.
 */
package com.example.contafacil

data class CfUpdateInfo(
    val versionName: String,
    val url: String
)
