package com.dorvinix.live

import java.io.File

/**
 * The keys of the library-write journal: an AES-GCM key and an HMAC-SHA256 key in the
 * AndroidKeyStore under fixed aliases, shared by every binding in root. Keys are made only while
 * root holds no journal file (CreditKeyPolicy), so a lost key is never replaced under existing
 * records; crypto() loads or makes them when the journal first uses them.
 */
internal class AndroidLibraryWriteKeys(root: File) :
    AndroidCreditKeys(root, "kirin_library_write_v1", "library_write_key_unavailable")
