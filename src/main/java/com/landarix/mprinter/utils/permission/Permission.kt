package com.landarix.mprinter.utils.permission

/**
 * The answer for one permission, or for several combined (then [name] joins their names).
 */
class Permission(val name: String,
                 val granted: Boolean,
                 val shouldShowRequestPermissionRational: Boolean = false) {

    /**
     * Combined: granted only if all are; a rationale is due if any refused one may still be asked.
     */
    constructor(permissions: List<Permission>) : this(
            permissions.joinToString(", ") { it.name },
            permissions.all { it.granted },
            permissions.any { !it.granted && it.shouldShowRequestPermissionRational })

    override fun toString(): String {
        return "Permission{name='$name', granted=$granted, shouldShowRequestPermissionRational=$shouldShowRequestPermissionRational}"
    }
}
