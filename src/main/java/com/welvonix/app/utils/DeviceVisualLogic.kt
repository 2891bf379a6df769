/*
 * Turns a device's raw function states ("funs") and icon definitions into display models: menu
 * items, switch lines, device images, overlay animation state, control masks and temperature
 * labels. Most paths start with getInfoFunsMap, which normalises funs into keys such as "f9"
 * mapped to an integer status. getFunRawValue reads that map, and formatFunCode reduces the value
 * to a two-digit code that is compared against fixed strings. When the user acts, the toggle,
 * block and issue helpers work on the built menu list, and the issue-log helpers classify polled
 * command status. A ui_template of 22 switches the slider, switch-line and image rules.
 */
package com.welvonix.app.utils

import com.welvonix.app.entity.device.DeviceIconItem
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.entity.device.DeviceTempRange
import kotlin.math.roundToInt

object DeviceVisualLogic {
    const val DETAIL_F3_A1_PAG_URL = "https://files.cdn.example/pag/degerming.pag"
    const val ISSUE_LOG_POLL_INTERVAL_MS = 1000L
    const val ISSUE_LOG_POLL_MAX_MS = 60_000L
    const val DETAIL_F4_A1_PAG_URL = "https://files.cdn.example/pag/demist.pag"
    const val DEFAULT_F2_A1_PAG_URL = "https://files.cdn.example/pag/ice_cube.pag"
    const val DEFAULT_F2_A2_PAG_URL = "https://files.cdn.example/pag/Ice_gaza.pag"
    /**
     * In applyMenuToggle, turning on an item whose fid is in this set turns off every other item
     * that shares its fid.
     */
    val MENU_EXCLUSIVE_FIDS = setOf(2, 7, 9)

    /** ui_template=22 开关行：title, fid, act */
    private val SWITCH_LINE_DEFS = listOf(
        Triple("照明", 10, 1),
        Triple("人感", 5, 1),
    )
    const val DEVICE_176_0_IMAGE_URL = "https://files.cdn.example/device/176_0.png"
    const val DEVICE_176_1_IMAGE_URL = "https://files.cdn.example/device/176_1.png"
    const val DEVICE_508_0_IMAGE_URL = "https://files.cdn.example/device/508_0.png"
    const val DEVICE_508_1_IMAGE_URL = "https://files.cdn.example/device/508_1.png"
    const val DEVICE_508_2_IMAGE_URL = "https://files.cdn.example/device/508_2.png"
    const val DEVICE_508_3_IMAGE_URL = "https://files.cdn.example/device/508_3.png"
    /**
     * These codes are compared with the last digit of the fid 20 code and with the reported
     * temps_unit; any other value falls back to Celsius.
     */
    const val TEMP_UNIT_C = 1
    const val TEMP_UNIT_F = 2

    /**
     * Keys come from pagKey, so fid 2 with act 1 looks up "2_1".
     */
    private val MENU_ACTION_PAG_URLS = mapOf(
        "2_1" to DEFAULT_F2_A1_PAG_URL,
        "2_2" to DEFAULT_F2_A2_PAG_URL,
    )

    /** 详情页 fid=3/4 与 PAG 文件的映射 */
    private val DETAIL_OVERLAY_PAG_BY_FID = mapOf(
        3 to DETAIL_F3_A1_PAG_URL,
        4 to DETAIL_F4_A1_PAG_URL,
    )

    /**
     * Positions match getSliderDefs: slot 0 reads "temp1", slot 1 reads "temp2".
     */
    val INFO_TEMP_FIELD_KEYS = listOf("temp1", "temp2", "temp3")

    data class IconListItem(
        val key: String,
        val icon: DeviceIconItem,
    )

    data class MenuItemModel(
        val title: String,
        val iconKey: String = "",
        val fid: Int,
        val act: Int,
        val value1: Int? = null,
        val value2: Int? = null,
        val value3: Int? = null,
        /** 状态图 */
        val defaultImage: String = "",
        val activeImage: String = "",
        /** PAG 特效文件地址（来自 icons.*.pag_file） */
        val pagFile: String = "",
        val isOn: Boolean = false,
        /** PAG 特效运行中 */
        val isPagRunning: Boolean = false,
        /** 该功能下发控制中 */
        val isLoading: Boolean = false,
    ) {
        // True when at least one of the three values is present.
        fun hasTempValues(): Boolean = value1 != null || value2 != null || value3 != null
    }

    fun pagKey(fid: Int, act: Int) = "${fid}_$act"

    /**
     * Only the fid/act pairs (2,1) and (2,2) have a default, so every other pair yields null.
     */
    fun getMenuActionPagUrl(fid: Int, act: Int): String? =
        MENU_ACTION_PAG_URLS[pagKey(fid, act)]

    /** 菜单项 PAG：优先 API icons.pag_file，无则 fid/act 默认地址 */
    fun getMenuActionPagUrl(item: MenuItemModel): String? =
        item.pagFile.takeIf { it.isNotBlank() } ?: getMenuActionPagUrl(item.fid, item.act)

    data class SliderDef(
        val label: String,
        val min: Int,
        val max: Int,
        val value: Int,
        val fid: Int,
        val act: Int,
    )

    /**
     * Keeps only keys of the form "i" followed by digits (any case) and sorts them numerically, so
     * "i10" follows "i2" rather than preceding it. A key whose digits overflow Int sorts last.
     * Entries whose icon fid is null or 0 are dropped after sorting.
     */
    fun getInfoIconsList(icons: Map<String, DeviceIconItem>?): List<IconListItem> {
        val source = icons ?: emptyMap()
        val sorted = source
            .filterKeys { key -> key.matches(Regex("^i\\d+$", RegexOption.IGNORE_CASE)) }
            .entries
            .sortedBy { (key, _) -> key.drop(1).toIntOrNull() ?: Int.MAX_VALUE }

        return sorted
            .map { (key, value) -> IconListItem(key = key, icon = value) }
            .filter { item -> (item.icon.fid ?: 0) != 0 }
    }

    /**
     * Accepts two shapes. The map form keeps its own keys, stringified, with non-numeric values
     * becoming 0 and null keys dropped. The list form holds objects with fid and stat/value and
     * produces "f<fid>" keys. With duplicate fids the later entry wins through toMap. Null or any
     * other type gives an empty map.
     */
    fun getInfoFunsMap(funs: Any?): Map<String, Int> {
        if (funs == null) return emptyMap()

        if (funs is Map<*, *>) {
            return funs.entries.mapNotNull { (key, value) ->
                key?.toString()?.let { it to (toIntOrNullSafe(value) ?: 0) }
            }.toMap()
        }

        if (funs is List<*>) {
            return funs.mapNotNull { item ->
                val map = item as? Map<*, *> ?: return@mapNotNull null
                val fid = toIntOrNullSafe(map["fid"]) ?: return@mapNotNull null
                // stat is preferred over value, so {fid: 9, value: "2"} becomes "f9" to 2, and a
                // missing status becomes 0.
                val stat = toIntOrNullSafe(map["stat"]) ?: toIntOrNullSafe(map["value"]) ?: 0
                "f$fid" to stat
            }.toMap()
        }

        return emptyMap()
    }

    fun getFunRawValue(funsMap: Map<String, Int>, fid: Int): Int {
        // The "f<fid>" key from the list form is checked first, then the bare number a map-form
        // payload may use; a missing fid reads as 0.
        return funsMap["f$fid"] ?: funsMap[fid.toString()] ?: 0
    }

    fun formatFunCode(raw: Int): String {
        val s = raw.toString()
        // Keeps the last two digits or left-pads with zero: 5 becomes "05" and 123 becomes "23".
        return if (s.length >= 2) s.takeLast(2) else s.padStart(2, '0')
    }

    /** 每个门占 2 位状态，doorIndex 取 1..3 */
    fun getFunDoorState(raw: Int, doorIndex: Int): Int {
        // Indexes outside 1..3 return 0, which every caller treats as off.
        if (doorIndex !in 1..3) return 0
        val shift = (doorIndex - 1) * 2
        // Example: raw 4 (binary 0100) with doorIndex 2 gives a shift of 2, so (4 shr 2) and 3 =
        // 1.
        return (raw shr shift) and 0x03
    }

    /**
     * Only state 1 counts as on; states 2 and 3 count as off.
     */
    fun isFunLightOn(raw: Int, doorIndex: Int = 1): Boolean =
        getFunDoorState(raw, doorIndex) == 1

    fun isFunLight1On(funsMap: Map<String, Int>): Boolean {
        // Reads fid 9 and treats codes "01" and "02" as lit.
        val value = formatFunCode(getFunRawValue(funsMap, 9))
        return value == "01" || value == "02"
    }

    /** 开机/关机：仅当 funs 中存在 f1/1 时以其为准；未上报时视为已开机（不遮罩） */
    fun isDevicePoweredOn(funsMap: Map<String, Int>): Boolean {
        // When either key is present the raw value must equal exactly 1; it is not formatted, so
        // raw 101 counts as off.
        if (!funsMap.containsKey("f1") && !funsMap.containsKey("1")) return true
        return getFunRawValue(funsMap, 1) == 1
    }

    /**
     * Only 1 means online; null and any other value mean offline.
     */
    fun isDeviceNetOnline(netStat: Int?): Boolean = netStat == 1

    /** 识酒不受在线/开机状态限制 */
    fun canRecognizeWine(netOnline: Boolean, poweredOn: Boolean): Boolean = true

    /** 离线或关机时显示遮罩，离线优先 */
    fun buildDeviceControlMaskState(
        netOnline: Boolean,
        poweredOn: Boolean,
    ): DeviceControlMaskState = when {
        // The first branch hides the mask. Offline is checked before powered-off, so an offline
        // and powered-off device shows the offline text.
        netOnline && poweredOn -> DeviceControlMaskState(visible = false, title = "", subtitle = "")
        !netOnline -> DeviceControlMaskState(
            visible = true,
            title = "设备已离线",
            subtitle = "请检查设备联网状态",
        )
        else -> DeviceControlMaskState(
            visible = true,
            title = "设备已关机",
            subtitle = "请先将设备开机",
        )
    }

    fun isDetailOverlayFid(fid: Int): Boolean = fid == 3 || fid == 4

    /** 关机/离线时禁止 setIssue；开机动作(fid=1, act=1)除外 */
    fun shouldSkipDeviceIssue(
        netOnline: Boolean,
        poweredOn: Boolean,
        fid: Int,
        act: Int,
    ): Boolean {
        // Offline blocks every command, including power-on. When powered off, only fid 1 with act
        // 1 passes.
        if (!netOnline) return true
        if (poweredOn) return false
        return !(fid == 1 && act == 1)
    }

    /** 详情页 fid=3/4 在各自功能码处于运行态时播 PAG */
    fun detailOverlayPagRunningCode(fid: Int): String? = when (fid) {
        // Each overlay fid has its own running code; for example, raw 103 on fid 3 formats to "03"
        // and counts as running.
        3 -> "03"
        4 -> "01"
        else -> null
    }

    fun isDetailOverlayFunRunning(funsMap: Map<String, Int>, fid: Int): Boolean {
        // Fids other than 3 and 4 have no code and are never running.
        val code = detailOverlayPagRunningCode(fid) ?: return false
        return formatFunCode(getFunRawValue(funsMap, fid)) == code
    }

    fun isIceMenuPagRunning(item: MenuItemModel, funsMap: Map<String, Int>): Boolean {
        // Only fid 2 animates. act 1 runs at code "05" and act 2 runs at "07"; these codes also
        // count as on in isMenuItemOnByFun.
        if (item.fid != 2) return false
        val f2 = formatFunCode(getFunRawValue(funsMap, 2))
        return when (item.act) {
            1 -> f2 == "05"
            2 -> f2 == "07"
            else -> false
        }
    }

    fun isMenuItemOnByFun(item: MenuItemModel, funsMap: Map<String, Int>): Boolean {
        // fid 22 items are never shown as on, whatever funs reports.
        if (item.fid == 22) {
            return false
        }

        val curF = formatFunCode(getFunRawValue(funsMap, item.fid))
        // Code "00" means off for every fid.
        if (curF == "00") {
            return false
        }

        // For fid 2, act 1 is on at "01" or "05", and any other act is on at "03" or "07".
        if (item.fid == 2) {
            return if (item.act == 1) {
                curF == "01" || curF == "05"
            } else {
                curF == "03" || curF == "07"
            }
        }

        if (item.fid == 7) {
            // The item is on when the code's last digit equals its act; for example, raw 23
            // formats to "23", so the act 3 item is on.
            return curF == "0${item.act}" || curF.lastOrNull()?.digitToIntOrNull() == item.act
        }

        if (item.fid == 9 && item.act == 0) {
            return curF == "01" || curF == "02"
        }

        // Generic rule: an act of 0 is on only at "01"; otherwise the last digit must equal the
        // act, as with fid 10 act 1 at "11".
        return if (item.act == 0) {
            curF == "01"
        } else {
            curF.lastOrNull()?.digitToIntOrNull() == item.act
        }
    }

    fun buildDetailOverlayPagState(
        info: DeviceInfoEntity,
        lastOverlayFid: Int,
    ): DetailOverlayPagState {
        val funsMap = getInfoFunsMap(info.funs)
        val running3 = isDetailOverlayFunRunning(funsMap, 3)
        val running4 = isDetailOverlayFunRunning(funsMap, 4)

        // 两者同时运行时沿用上次展示的 fid，否则默认 4
        val activeFid = when {
            // When both are running, the last shown fid is kept so the animation does not flip
            // while both stay running; with no valid previous fid, 4 is used.
            running3 && running4 -> if (lastOverlayFid == 3 || lastOverlayFid == 4) lastOverlayFid else 4
            running3 -> 3
            running4 -> 4
            else -> 0
        }

        // activeFid 0 has no entry, so the URL is empty and the running flag is false.
        val url = DETAIL_OVERLAY_PAG_BY_FID[activeFid].orEmpty()
        return DetailOverlayPagState(
            detailOverlayPagRunning = activeFid != 0 && url.isNotBlank(),
            detailOverlayPagUrl = url,
            detailOverlayFid = activeFid,
        )
    }

    /** 下发日志是否已到终态 */
    fun isIssueLogTerminal(sendStat: Int?, receiveStat: Int?, executeStat: Int?): Boolean {
        val send = sendStat ?: 0
        val receive = receiveStat ?: 0
        val execute = executeStat ?: 0
        // Null stages count as 0, so a log with no status yet is not terminal.
        return send == 4 || receive == 5 || execute >= 3
    }

    /**
     * Only execute status 3 is success, so a terminal log with execute status 4 is a failure.
     */
    fun isIssueLogSuccess(executeStat: Int?): Boolean = executeStat == 3

    fun getIssueLogFailMessage(
        sendStat: Int? = null,
        receiveStat: Int? = null,
        executeStat: Int? = null,
    ): String = when {
        // Checked in order send, receive, execute: send 4 with receive 5 reports the send failure,
        // and execute 4 falls to the generic message.
        sendStat == 4 -> "指令下发失败"
        receiveStat == 5 -> "设备接收超时"
        executeStat == 5 -> "指令执行超时"
        else -> "指令执行失败"
    }

    fun getMenuIssueAct(item: MenuItemModel, turnOn: Boolean): Int? {
        // fid 22 sends its own act whether turning on or off.
        if (item.fid == 22) {
            return item.act
        }

        if (item.fid == 9 && item.act == 0) {
            // fid 9 with act 0 sends 1 to turn on and 3 to turn off.
            return if (turnOn) 1 else 3
        }

        if (item.act == 0) {
            return if (turnOn) 1 else 2
        }

        // An item with a non-zero act sends that act to turn on. Turning off uses a per-fid off
        // code, and a fid without one gets null.
        if (turnOn) {
            return item.act
        }

        return when (item.fid) {
            2 -> 3
            7 -> 4
            9 -> 3
            3, 4 -> 2
            else -> null
        }
    }

    fun getMenuItemIssueValue(item: MenuItemModel): Int? {
        // Any act other than 1 uses value2, so act 2 or 3 items send value2 and value3 is never
        // sent.
        return if (item.act == 1) item.value1 else item.value2
    }

    fun getMenuActionBlockReason(
        item: MenuItemModel,
        turnOn: Boolean,
        menuItems: List<MenuItemModel>,
    ): String? {
        // Turning off is never blocked.
        if (!turnOn) {
            return null
        }

        if (item.fid == 2 && item.act == 1) {
            // Conflicts are judged from the isOn flags in the list, not from funs. Turning on
            // (2,1) is blocked while (2,2) is on, and turning on (7,3) is blocked while (2,1) is
            // on.
            val slushOn = menuItems.any { it.fid == 2 && it.act == 2 && it.isOn }
            if (slushOn) {
                return "请先关闭冰沙"
            }
        }

        if (item.fid == 7 && item.act == 3) {
            val cubeOn = menuItems.any { it.fid == 2 && it.act == 1 && it.isOn }
            if (cubeOn) {
                return "请先关闭冰块"
            }
        }

        return null
    }

    fun applyMenuToggle(
        menuItems: List<MenuItemModel>,
        index: Int,
        turnOn: Boolean,
        keepLoading: Boolean = false,
    ): List<MenuItemModel> {
        // An out-of-range index returns the same list unchanged.
        val target = menuItems.getOrNull(index) ?: return menuItems

        return menuItems.mapIndexed { itemIndex, item ->
            when {
                // The target always stops its animation, and isLoading takes keepLoading.
                itemIndex == index -> item.copy(isOn = turnOn, isPagRunning = false, isLoading = keepLoading)
                // Only when turning on: items with an exclusive fid matching the target's are
                // switched off and their animation stopped, with isLoading left untouched. For
                // example, turning on (2,1) switches off (2,2).
                turnOn && item.fid in MENU_EXCLUSIVE_FIDS && item.fid == target.fid ->
                    item.copy(isOn = false, isPagRunning = false)
                else -> item
            }
        }
    }

    fun buildMenuItems(info: DeviceInfoEntity): List<MenuItemModel> {
        val funsMap = getInfoFunsMap(info.funs)
        val iconsList = getInfoIconsList(info.icons)
        return iconsList.map { item ->
            val icon = item.icon
            // A null or blank name falls back to the default title. fid is never 0 here because
            // getInfoIconsList drops those icons.
            val model = MenuItemModel(
                title = icon.name?.takeIf { it.isNotBlank() } ?: "功能",
                iconKey = item.key,
                fid = icon.fid ?: 0,
                act = icon.act ?: 0,
                value1 = toIntOrNullSafe(icon.value1),
                value2 = toIntOrNullSafe(icon.value2),
                value3 = toIntOrNullSafe(icon.value3),
                defaultImage = icon.default_image.orEmpty(),
                activeImage = icon.active_image.orEmpty(),
                pagFile = icon.pag_file.orEmpty(),
            )
            // On and animation flags are derived in a second step because both checks need the
            // model's fid and act.
            model.copy(
                isOn = isMenuItemOnByFun(model, funsMap),
                isPagRunning = isIceMenuPagRunning(model, funsMap),
            )
        }
    }

    /** ui_template=22：照明、人感两行开关 */
    fun buildSwitchLinesState(info: DeviceInfoEntity): List<SwitchLineModel> {
        // A null template counts as 0, so only 22 yields switch lines.
        if ((info.ui_template ?: 0) != 22) {
            return emptyList()
        }

        val funsMap = getInfoFunsMap(info.funs)
        // Each fixed line goes through the generic rule; fid 10 with act 1 is on when its code
        // ends in 1.
        return SWITCH_LINE_DEFS.map { (title, fid, act) ->
            val model = MenuItemModel(title = title, fid = fid, act = act)
            SwitchLineModel(
                title = title,
                fid = fid,
                isOn = isMenuItemOnByFun(model, funsMap),
            )
        }
    }

    fun getDeviceVisualImageUrl(info: DeviceInfoEntity): String {
        val funsMap = getInfoFunsMap(info.funs)
        if ((info.ui_template ?: 0) == 22) {
            // Doors 1 and 2 take bits 0–1 and 2–3 of fid 8. Raw 5 (binary 0101) puts both in state
            // 1 and picks the image for both lit.
            val f8Stat = getFunRawValue(funsMap, 8)
            val lightA = isFunLightOn(f8Stat, 1)
            val lightB = isFunLightOn(f8Stat, 2)
            return when {
                lightA && lightB -> DEVICE_508_3_IMAGE_URL
                lightA -> DEVICE_508_1_IMAGE_URL
                lightB -> DEVICE_508_2_IMAGE_URL
                else -> DEVICE_508_0_IMAGE_URL
            }
        }
        // Other templates pick between two images from fid 9 alone.
        return if (isFunLight1On(funsMap)) DEVICE_176_1_IMAGE_URL else DEVICE_176_0_IMAGE_URL
    }

    fun getTempUnitAct(funsMap: Map<String, Int>): Int {
        val f20 = formatFunCode(getFunRawValue(funsMap, 20))
        // For example, raw 12 formats to "12", whose last digit 2 selects Fahrenheit.
        val lastDigit = f20.lastOrNull()?.digitToIntOrNull() ?: TEMP_UNIT_C
        return if (lastDigit == TEMP_UNIT_F) TEMP_UNIT_F else TEMP_UNIT_C
    }

    /** 列表设备上报的温度单位 temps_unit：仅 2 为 ℉，未上报或其他值按 ℃ */
    fun reportedTempUnit(tempsUnit: Int?): Int =
        if (tempsUnit == TEMP_UNIT_F) TEMP_UNIT_F else TEMP_UNIT_C

    /**
     * 列表卡片的实时温度：标签取 ui_template 的滑块定义，数值按 INFO_TEMP_FIELD_KEYS 同序读取，
     * 再从 fromUnit 换算到 toUnit。A slot whose temperature is missing or not a number is left
     * out. tempRanges is accepted but not applied: nothing in the code says how its keys map to
     * the slots, and realtime readings are shown as reported.
     */
    fun buildRealtimeDisplayTemps(
        uiTemplate: Int,
        tempRanges: Map<String, Map<String, DeviceTempRange>>?,
        realtimeTemps: Map<String, Any?>,
        fromUnit: Int,
        toUnit: Int,
    ): List<RealtimeDisplayTemp> =
        getSliderDefs(uiTemplate).mapIndexedNotNull { index, def ->
            val key = INFO_TEMP_FIELD_KEYS.getOrNull(index) ?: return@mapIndexedNotNull null
            // A missing or non-numeric reading skips its slot; "4.6" rounds to 5 before
            // conversion.
            val value = toIntOrNullSafe(realtimeTemps[key]) ?: return@mapIndexedNotNull null
            RealtimeDisplayTemp(label = def.label, value = convertTempValueByUnit(value, fromUnit, toUnit))
        }

    fun getTempUnitSymbol(unitAct: Int): String =
        if (unitAct == TEMP_UNIT_F) "℉" else "℃"

    fun convertTempValueByUnit(value: Int, fromAct: Int, toAct: Int): Int {
        // Equal units return the value untouched. Any target other than Fahrenheit is treated as
        // converting to Celsius. For example, 4 °C becomes 39.2, rounded to 39 °F, and 39 °F
        // becomes 3.89, rounded to 4 °C.
        if (fromAct == toAct) return value
        return when (toAct) {
            TEMP_UNIT_F -> (value * 9.0 / 5.0 + 32.0).roundToInt()
            else -> ((value - 32) * 5.0 / 9.0).roundToInt()
        }
    }

    /**
     * Takes a Celsius value and returns it in the device unit: 4 with Fahrenheit gives 39, and any
     * other unit returns 4.
     */
    fun toIssueTempValue(value: Int, unitAct: Int): Int =
        if (unitAct == TEMP_UNIT_F) convertTempValueByUnit(value, TEMP_UNIT_C, TEMP_UNIT_F) else value

    /**
     * List order fixes which temperature key each slider reads in buildRealtimeDisplayTemps.
     * Template 22 has two fid 22 compartments with acts 1 and 2 and a range of 2..22. Other
     * templates use fid 21 with act 1 over 2..14 and act 3 over -20..-5.
     */
    fun getSliderDefs(uiTemplate: Int): List<SliderDef> {
        if (uiTemplate == 22) {
            return listOf(
                SliderDef(label = "左箱", min = 2, max = 22, value = 0, fid = 22, act = 1),
                SliderDef(label = "右箱", min = 2, max = 22, value = 0, fid = 22, act = 2),
            )
        }
        return listOf(
            SliderDef(label = "冷藏", min = 2, max = 14, value = 4, fid = 21, act = 1),
            SliderDef(label = "冷冻", min = -20, max = -5, value = -10, fid = 21, act = 3),
        )
    }

    data class DeviceControlMaskState(
        val visible: Boolean,
        val title: String,
        val subtitle: String,
    )

    data class SwitchLineModel(
        val title: String,
        val fid: Int,
        val isOn: Boolean,
    )

    data class RealtimeDisplayTemp(
        val label: String,
        val value: Int,
    )

    /**
     * The defaults describe the no-overlay state, matching activeFid 0.
     */
    data class DetailOverlayPagState(
        val detailOverlayPagRunning: Boolean = false,
        val detailOverlayPagUrl: String = "",
        val detailOverlayFid: Int = 0,
    )

    /**
     * Float, Double and numeric strings are rounded, so "2.5" becomes 3; non-numeric strings and
     * other types such as Boolean give null.
     */
    private fun toIntOrNullSafe(value: Any?): Int? {
        return when (value) {
            null -> null
            is Int -> value
            is Long -> value.toInt()
            is Float -> value.roundToInt()
            is Double -> value.roundToInt()
            is Number -> value.toInt()
            is String -> value.toDoubleOrNull()?.roundToInt()
            else -> null
        }
    }
}
