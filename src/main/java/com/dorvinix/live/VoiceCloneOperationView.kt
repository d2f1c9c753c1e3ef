/*
 * Bundles a clone operation with its upload and resources, either of which may be absent.
 */
package com.dorvinix.live

data class VoiceCloneOperationView(val operation: CloneOperation, val upload: CloneUpload?, val resources: List<CloneResource>?)
