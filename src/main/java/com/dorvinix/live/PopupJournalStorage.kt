/*
 * Abstracts a string key-value store: get may return null, put returns a Boolean.
 */
package com.dorvinix.live

interface PopupJournalStorage { fun get(key: String): String?; fun put(key: String, value: String): Boolean }
