package dev.xray.manager

/** Версия Xray-core, разобранная из строки `xray version`. */
data class CoreVersion(val major: Int, val minor: Int, val patch: Int, val build: Int) : Comparable<CoreVersion> {
    override fun compareTo(other: CoreVersion): Int = compareValuesBy(
        this,
        other,
        { it.major },
        { it.minor },
        { it.patch },
        { it.build },
    )

    companion object {
        // Первая строка вывода: необязательный префикс «Xray», необязательная «v»,
        // три или четыре числа через точку и произвольный хвост после пробела.
        private val pattern = Regex(
            """(?:Xray\s+)?v?(\d+)\.(\d+)\.(\d+)(?:\.(\d+))?(?:\s.*)?""",
            RegexOption.IGNORE_CASE,
        )

        fun parse(text: String): CoreVersion? {
            val line = text.trim().lineSequence().firstOrNull().orEmpty()
            val match = pattern.matchEntire(line) ?: return null
            val groups = match.groupValues.drop(1).map { it.ifEmpty { "0" }.toIntOrNull() ?: return null }
            return CoreVersion(groups[0], groups[1], groups[2], groups[3])
        }
    }
}
