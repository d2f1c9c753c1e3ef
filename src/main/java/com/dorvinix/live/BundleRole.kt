/*
 * Declares three roles, owner, operator and viewer, with no behaviour of their own.
 */
package com.dorvinix.live

enum class BundleRole {
    OWNER,
    OPERATOR,
    VIEWER
}
