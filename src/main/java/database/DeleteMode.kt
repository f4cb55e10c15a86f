package database

enum class DeleteMode {
    /**
     * A row is deleted when it matches just one of the where-values (they are joined with OR).
     */
    JEST_ONE
}
