/*
 * Decides which panel settings count as subscription settings, copies them out, and validates and
 * applies edits to them, with Russian titles and section names for display. A key qualifies when
 * it is "sub" followed by an uppercase letter, or is one of two fixed names; extract, merge and
 * the key checks all use that one test. merge is an optimistic-concurrency check: the client sends
 * the values it last saw under "expected" beside its "changes", and any mismatch, bad type or
 * out-of-range value aborts the whole request with a Russian message. titles and section only
 * label keys and do not limit which keys pass.
 */
package dev.xray.manager

import org.json.JSONObject

/**
 * Allowlist, titles and sections of the panel's subscription settings.
 */
object SubscriptionFields {

    /**
     * "subPort" passes because its fourth character 'P' is uppercase; "subport" fails, and "sub"
     * alone fails because getOrNull(3) is null.
     */
    fun allowed(key: String): Boolean =
        (key.startsWith("sub") && key.getOrNull(3)?.isUpperCase() == true) ||
            key in setOf("happLinkEnable", "externalSubUserAgent")

    /**
     * Builds a new object holding only the allowed keys of settings; keys that fail allowed are
     * dropped without error.
     */
    fun extract(settings: JSONObject): JSONObject = JSONObject().also { out ->
        for (key in settings.keys()) if (allowed(key)) out.put(key, settings.get(key))
    }

    /**
     * Applies the request's "changes" onto a copy of [current]. Every changed key
     * must be allowed, present in both [current] and the request's "expected",
     * and its current value must still equal the expected one.
     */
    fun merge(current: JSONObject, request: JSONObject): JSONObject {
        // getJSONObject throws JSONException when "changes" or "expected" is missing or is not an
        // object, so a malformed request fails before any check below.
        val changes = request.getJSONObject("changes")
        val expected = request.getJSONObject("expected")
        // An empty "changes" object is rejected, so a successful merge always applies at least one
        // key.
        if (changes.length() <= 0) throw IllegalArgumentException("Нет изменений для сохранения")

        // Serialising and reparsing gives an independent copy, so current is only read and stays
        // untouched even when a later key throws.
        val out = JSONObject(current.toString())
        for (key in changes.keys()) {
            // A key absent from current cannot be added, and a key without an expected value
            // cannot be checked for a concurrent edit.
            if (!allowed(key) || !current.has(key) || !expected.has(key))
                throw IllegalArgumentException("Параметр подписки недоступен в этой версии панели")
            val before = current.get(key); val value = changes.get(key)
            // The comparison uses equals, so an expected string that differs by even one character
            // counts as a server-side change and tells the user to reload.
            if (before != expected.get(key))
                throw IllegalArgumentException("Параметр $key изменился на сервере. Загрузите настройки заново.")
            // The new value must keep the JSON type of the current one.
            if (!((before is Boolean && value is Boolean) || (before is Number && value is Number) ||
                    (before is String && value is String)))
                // Keys whose current value is JSON null, an object or an array match none of the
                // three kinds, so they can never be changed here.
                throw IllegalArgumentException("Неверный тип параметра $key")
            // Range checks run only after the type check, so getInt and getDouble always read a
            // Number at this point.
            if (key == "subPort") {
                // The type check above already ensured a Number; a fractional or wrapped value
                // such as 443.9 differs from its int and is refused.
                val port = changes.getInt(key)
                if (port !in 1..65535 || changes.getDouble(key) != port.toDouble()) throw IllegalArgumentException("Порт должен быть от 1 до 65535")
            }
            if (key == "subUpdates") {
                // For example 1.5 gives getInt 1 and getDouble 1.5, which differ and are refused;
                // 0 and whole numbers up to 525600 are accepted.
                val updates = changes.getInt(key)
                if (updates !in 0..525600 || changes.getDouble(key) != updates.toDouble()) throw IllegalArgumentException("Неверный интервал обновления")
            }
            // The type check alone does not guarantee a String here; a control character such as a
            // newline or tab in a pasted link is rejected.
            if (key == "subRoutingRules" &&
                (value !is String || value.any { it.isISOControl() })
            )
                throw IllegalArgumentException("Вставьте ссылку маршрутизации одной строкой")
            // Values are written only after every check for that key passes.
            out.put(key, value)
        }
        // Because any failing key throws before this return, the result holds either all requested
        // changes or none.
        return out
    }

    /**
     * Display titles keyed by setting name, including the two fixed names that allowed accepts
     * besides the "sub" pattern; a key allowed by the pattern but absent here has no title.
     */
    val titles = mapOf(
        "subEnable" to "Выдавать подписки", "subTitle" to "Название подписки",
        "subUpdates" to "Обновлять каждые, ч", "subURI" to "Публичный адрес подписок",
        "subAnnounce" to "Объявление", "subSupportUrl" to "Ссылка поддержки",
        "subProfileUrl" to "Сайт профиля", "subProfileMode" to "Режим страницы профиля",
        "subEnableRouting" to "Передавать маршрутизацию Happ",
        "subRoutingRules" to "Длинная ссылка маршрутизации",
        "subEncrypt" to "Кодировать ссылки в Base64", "subListen" to "IP для прослушивания",
        "subPort" to "Порт подписок", "subDomain" to "Домен подписок", "subPath" to "Путь подписок",
        "subCertFile" to "Путь к TLS-сертификату",
        "subKeyFile" to "Путь к закрытому ключу TLS",
        "subJsonEnable" to "Выдавать JSON",
        "subJsonPath" to "Путь JSON", "subJsonURI" to "Публичный адрес JSON",
        "subJsonAutoDetect" to "Определять JSON-клиент автоматически",
        "subJsonAlwaysArray" to "Всегда возвращать массив", "subJsonDns" to "DNS для JSON",
        "subJsonRoutingRules" to "Правила маршрутизации JSON",
        "subClashEnable" to "Выдавать Clash / Mihomo",
        "subClashPath" to "Путь Clash", "subClashURI" to "Публичный адрес Clash",
        "subClashEnableRouting" to "Передавать правила Clash", "subClashRules" to "Правила Clash",
        "subHappProviderId" to "ID провайдера Happ", "happLinkEnable" to "Ссылки Happ",
        "subHappAutoDetect" to "Определять Happ автоматически",
        "subHappNewUrl" to "Новый адрес подписки",
        "subHappFallbackUrl" to "Запасной адрес", "subHappSubInfoColor" to "Цвет сообщения",
        "subHappSubInfoText" to "Текст сообщения",
        "subHappSubInfoButtonText" to "Текст кнопки сообщения",
        "subHappSubInfoButtonLink" to "Ссылка кнопки сообщения",
        "subHappSubExpire" to "Показывать окончание подписки",
        "subHappSubExpireButtonLink" to "Кнопка продления",
        "subHappNotificationExpire" to "Уведомление об истечении",
        "subHappNoLimit" to "Без лимита",
        "subHappAlwaysHwid" to "Всегда передавать HWID",
        "subHappTunMode" to "Режим TUN", "subHappTunType" to "Тип TUN",
        "subHappExcludeRoutes" to "Исключения маршрутов", "subHappExcludeApns" to "Исключить APNs",
        "subHappColorProfile" to "Цвет профиля", "subHappPingType" to "Способ проверки задержки",
        "subHappAutoConnect" to "Автоподключение",
        "subHappAutoConnectType" to "Выбор узла при автоподключении",
        "subHappPerAppMode" to "Режим выбора приложений",
        "subHappPerAppList" to "Список приложений",
        "subHappLocalProxyAuth" to "Авторизация локального прокси",
        "subThemeDir" to "Каталог темы",
        "subInfoNodeEnable" to "Информационный узел",
        "subExpiredTemplate" to "Шаблон истёкшей подписки",
        "subTrafficDepletedTemplate" to "Шаблон исчерпания трафика",
        "subCalendarExpireInclusive" to "Включать дату окончания",
        "subShowIdentityOnAllLinks" to "Показывать идентификатор во всех ссылках",
        "externalSubUserAgent" to "User-Agent внешних подписок",
        "subJsonMux" to "Параметры Mux", "subJsonRules" to "Правила JSON",
        "subJsonFinalMask" to "Маскировка", "subJsonObservatory" to "Мониторинг узлов",
        "subJsonUserAgentRegex" to "Шаблон User-Agent для JSON",
        "subClashAutoDetect" to "Определять Clash автоматически",
        "subClashRemoteDNS" to "Удалённый DNS",
        "subClashUserAgentRegex" to "Шаблон User-Agent для Clash",
        "subHideSettings" to "Скрывать настройки",
        "subIncyAppAutoDetect" to "Определять Incy автоматически",
        "subIncyProfileDescription" to "Описание профиля",
        "subIncySortOrder" to "Порядок сортировки",
        "subIncySupportEmail" to "Почта поддержки",
        "subIncyAnnounceUrl" to "Адрес объявлений",
        "subIncyPremiumUrl" to "Адрес премиум-подписки",
        "subIncyBannerText" to "Текст баннера",
        "subIncyBannerButtonText" to "Текст кнопки баннера",
        "subIncyBannerButtonUrl" to "Ссылка кнопки баннера",
        "subIncyBannerBgColor" to "Фон баннера",
        "subIncyBannerButtonColor" to "Цвет кнопки",
        "subIncyHideUrl" to "Скрывать URL",
        "subIncyHideCheck" to "Скрывать проверку",
        "subIncyNoLimitEnabled" to "Без лимита",
        "subIncyPerAppEnable" to "Выбор приложений",
        "subIncyPerAppMode" to "Режим выбора приложений",
        "subIncyPerAppList" to "Список приложений",
        "subIncyFragmentationEnable" to "Фрагментация",
        "subIncyFragmentLength" to "Длина фрагмента",
        "subIncyFragmentInterval" to "Интервал фрагментации",
        "subIncyFragmentPackets" to "Пакеты фрагментации",
        "subIncyNoisesEnable" to "Шумовые пакеты",
        "subIncyNoisesType" to "Тип шума",
        "subIncyNoisesPacket" to "Шумовой пакет",
        "subIncyNoisesDelay" to "Задержка шума",
        "subIncyResolveEnable" to "Разрешение имён",
        "subIncyResolveDnsDomain" to "Домен DNS",
        "subIncyResolveDnsIp" to "IP DNS",
        "subIncyEnableRouting" to "Передавать маршрутизацию Incy",
        "subIncyRoutingRules" to "Маршрутизация Incy",
    )

    /**
     * Explicit names are matched first, so "subEnableRouting" and "subRoutingRules" land under
     * Happ routing instead of falling through to the prefix rules or the default.
     */
    fun section(key: String): String = when (key) {
        "subEnableRouting", "subRoutingRules" -> "Маршрутизация Happ"
        "subEnable", "subTitle", "subURI", "subUpdates", "subEncrypt", "subSupportUrl",
        "subProfileUrl", "subAnnounce" -> "Основные"
        "subListen", "subPort", "subDomain", "subPath", "subCertFile", "subKeyFile" -> "Адрес и TLS"
        else -> when {
            // The prefixes do not overlap, so at most one of these branches applies; for example
            // "subIncyRoutingRules" goes to the Incy client section and "subThemeDir" falls to the
            // default.
            key.startsWith("subJson") -> "Формат JSON"
            key.startsWith("subClash") -> "Clash / Mihomo"
            // "happLinkEnable" lacks the "subHapp" prefix, so it is named here to keep it with the
            // other Happ settings.
            key.startsWith("subHapp") || key == "happLinkEnable" -> "Клиент Happ"
            key.startsWith("subIncy") -> "Клиент Incy"
            else -> "Дополнительно"
        }
    }
}
