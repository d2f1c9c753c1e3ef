package com.dorvinix.live

/** The shop a Doudian authorization or attempt names: its platform id and display name. */
data class ShopSubject(val id: String, val name: String)
