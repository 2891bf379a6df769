/*
 * Describes one family member's identity, contact details, integer status and admin flag; every
 * field may be null.
 */
package com.welvonix.app.entity.family

data class FamilyMemberEntity(
    val uid: String?,
    val username: String?,
    val avatar: String?,
    val mobile: String?,
    val email: String?,
    val stat: Int?,
    val is_admin: Boolean?
)
