package app.settings.ui

/** Qué pide el diálogo de PIN parental. */
enum class PinDialogMode {
    /** Establecer un PIN nuevo (con confirmación). */
    SET,
    /** Verificar el PIN actual para desactivar el control parental. */
    VERIFY_TO_DISABLE,
    /** Verificar el PIN actual antes de cambiarlo. */
    VERIFY_TO_CHANGE,
}
