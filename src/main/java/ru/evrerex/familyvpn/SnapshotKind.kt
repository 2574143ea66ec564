/*
 * The four categories a SnapshotNode's kind field can hold.
 */
package ru.evrerex.familyvpn

enum class SnapshotKind { FILE, DIRECTORY, LINK, OTHER }
