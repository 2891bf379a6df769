/*
 * Plain JUnit tests of DeviceVisualLogic's pure rules, with no Android runtime, the same rules the
 * UI tests reach through the app. A command's issue log is judged from three status codes: the
 * tests pin which combinations stop polling, which one succeeds and which message each failure
 * gets. Further tests fix unit conversion and rounding, the exclusive and conflicting menu
 * functions, the act sent for on and off, and how funs decide masks, menu states and which
 * commands are skipped.
 */
package com.welvonix.app

import com.welvonix.app.utils.DeviceVisualLogic as Logic
import com.welvonix.app.utils.DeviceVisualLogic.MenuItemModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the device jobs rest on: command states, units, exclusive menu functions, masks. */
class DeviceRulesTest {

    @Test
    fun issueLogEndsOnTerminalStatesAndSucceedsOnlyOnExecute3() {
        // sent / received / executing keep polling
        assertFalse(Logic.isIssueLogTerminal(1, 0, 0))
        // Neither the in-progress codes nor three nulls end the polling.
        assertFalse(Logic.isIssueLogTerminal(2, 2, 1))
        assertFalse(Logic.isIssueLogTerminal(null, null, null))
        // executed: the only success
        assertTrue(Logic.isIssueLogTerminal(2, 2, 3))
        assertTrue(Logic.isIssueLogSuccess(3))
        // failures and their messages
        for ((stats, message) in listOf(
            Triple(4, 0, 0) to "指令下发失败",
            Triple(2, 5, 0) to "设备接收超时",
            Triple(2, 2, 5) to "指令执行超时",
            Triple(2, 2, 4) to "指令执行失败",
        )) {
            // Each failure is terminal and maps to its own message: first code 4, second code 5,
            // or third code 5 or 4.
            assertTrue(Logic.isIssueLogTerminal(stats.first, stats.second, stats.third))
            assertFalse(Logic.isIssueLogSuccess(stats.third))
            assertEquals(message, Logic.getIssueLogFailMessage(stats.first, stats.second, stats.third))
        }
    }

    @Test
    fun temperaturesConvertBetweenUnits() {
        // Results round to the nearest degree, not toward zero: 4℃ is 39.2℉, shown as 39; 39℉ is
        // 3.9℃, shown as 4; 0℉ is -17.8℃, shown as -18.
        assertEquals(39, Logic.convertTempValueByUnit(4, Logic.TEMP_UNIT_C, Logic.TEMP_UNIT_F))
        assertEquals(4, Logic.convertTempValueByUnit(39, Logic.TEMP_UNIT_F, Logic.TEMP_UNIT_C))
        assertEquals(-4, Logic.convertTempValueByUnit(-20, Logic.TEMP_UNIT_C, Logic.TEMP_UNIT_F))
        assertEquals(-18, Logic.convertTempValueByUnit(0, Logic.TEMP_UNIT_F, Logic.TEMP_UNIT_C))
        assertEquals(7, Logic.convertTempValueByUnit(7, Logic.TEMP_UNIT_F, Logic.TEMP_UNIT_F))
        // presets and wine temperatures are in ℃ and issued in the device's unit
        assertEquals(57, Logic.toIssueTempValue(14, Logic.TEMP_UNIT_F))
        assertEquals(14, Logic.toIssueTempValue(14, Logic.TEMP_UNIT_C))
        // the unit the device reports: fun 20 on the control page, temps_unit in the list
        assertEquals(Logic.TEMP_UNIT_F, Logic.getTempUnitAct(mapOf("f20" to 2)))
        assertEquals(Logic.TEMP_UNIT_C, Logic.getTempUnitAct(emptyMap()))
        assertEquals(Logic.TEMP_UNIT_F, Logic.reportedTempUnit(2))
        assertEquals(Logic.TEMP_UNIT_C, Logic.reportedTempUnit(null))
        assertEquals("℉", Logic.getTempUnitSymbol(Logic.TEMP_UNIT_F))
    }

    @Test
    fun exclusiveMenuFunctionsSwitchEachOtherOffAndRefuseConflicts() {
        // Indices 0 to 6. fid 2 holds cube and slush, fid 7 cool, freeze and drink, and fid 3
        // degerm and demist.
        val cube = MenuItemModel(title = "制冰块", fid = 2, act = 1)
        val slush = MenuItemModel(title = "冰沙", fid = 2, act = 2)
        val cool = MenuItemModel(title = "速冷", fid = 7, act = 1, isOn = true)
        val freeze = MenuItemModel(title = "速冻", fid = 7, act = 2)
        val drink = MenuItemModel(title = "冰饮", fid = 7, act = 3)
        val degerm = MenuItemModel(title = "杀菌", fid = 3, act = 3, isOn = true)
        val demist = MenuItemModel(title = "除雾", fid = 3, act = 1)
        val items = listOf(cube, slush, cool, freeze, drink, degerm, demist)

        // turning on an exclusive fid switches its siblings off; other fids and turning off leave them
        assertEquals(listOf(false, false, false, true, false, true, false),
            Logic.applyMenuToggle(items, 3, true).map { it.isOn })
        // Turning on demist, index 6, leaves degerm on, so fid 3 isn't exclusive.
        assertEquals(listOf(false, false, true, false, false, true, true),
            Logic.applyMenuToggle(items, 6, true).map { it.isOn })
        // Turning off degerm, index 5, changes only that item.
        assertEquals(listOf(false, false, true, false, false, false, false),
            Logic.applyMenuToggle(items, 5, false).map { it.isOn })

        // refusals
        val slushOn = items.map { if (it === slush) it.copy(isOn = true) else it }
        // Conflicts reach across fids: cube is refused while slush is on, and drink in fid 7 is
        // refused while cube is on. Turning an item off is never refused.
        assertEquals("请先关闭冰沙", Logic.getMenuActionBlockReason(cube, true, slushOn))
        val cubeOn = items.map { if (it === cube) it.copy(isOn = true) else it }
        assertEquals("请先关闭冰块", Logic.getMenuActionBlockReason(drink, true, cubeOn))
        assertNull(Logic.getMenuActionBlockReason(drink, false, cubeOn))
        assertNull(Logic.getMenuActionBlockReason(cube, true, items))

        // acts sent: on = the item's act; off = the fid's off act
        assertEquals(2, Logic.getMenuIssueAct(freeze, true))
        assertEquals(3, Logic.getMenuIssueAct(cube, false))
        assertEquals(4, Logic.getMenuIssueAct(freeze, false))
        assertEquals(3, Logic.getMenuIssueAct(MenuItemModel(title = "照明", fid = 9, act = 0), false))
        assertEquals(2, Logic.getMenuIssueAct(MenuItemModel(title = "开关", fid = 5, act = 0), false))
        assertEquals(1, Logic.getMenuIssueAct(MenuItemModel(title = "假日模式", fid = 22, act = 1), false))
    }

    @Test
    fun deviceStateDecidesMasksMenuStatesAndWhichCommandsGoOut() {
        // masks: offline wins over powered off
        assertFalse(Logic.buildDeviceControlMaskState(true, true).visible)
        assertEquals("设备已离线", Logic.buildDeviceControlMaskState(false, false).title)
        assertEquals("设备已关机", Logic.buildDeviceControlMaskState(true, false).title)
        // power: a device that reports no fun 1 counts as on
        assertTrue(Logic.isDevicePoweredOn(emptyMap()))
        assertFalse(Logic.isDevicePoweredOn(mapOf("f1" to 0)))
        assertTrue(Logic.isDeviceNetOnline(1))
        assertFalse(Logic.isDeviceNetOnline(0))
        // commands: none when offline, only power-on when powered off
        assertTrue(Logic.shouldSkipDeviceIssue(false, true, 1, 1))
        assertFalse(Logic.shouldSkipDeviceIssue(true, false, 1, 1))
        assertTrue(Logic.shouldSkipDeviceIssue(true, false, 21, 1))
        assertFalse(Logic.shouldSkipDeviceIssue(true, true, 21, 1))

        // menu states from funs (object or list form)
        val funs = Logic.getInfoFunsMap(listOf(mapOf("fid" to 2, "stat" to 5), mapOf("fid" to 7, "value" to 2), mapOf("fid" to 9, "stat" to 2)))
        assertEquals(mapOf("f2" to 5, "f7" to 2, "f9" to 2), funs)
        val on = { fid: Int, act: Int -> Logic.isMenuItemOnByFun(MenuItemModel(title = "", fid = fid, act = act), funs) }
        // f2 = 5 counts act 1 as on but not act 2, and f7 = 2 matches act 2 only. An act-0 item is
        // on with f9 = 2.
        assertEquals(listOf(true, false, false, true, true), listOf(on(2, 1), on(2, 2), on(7, 1), on(7, 2), on(9, 0)))
        assertTrue(Logic.isIceMenuPagRunning(MenuItemModel(title = "", fid = 2, act = 1), funs))
        // fid 22 has no entry in funs, so the item counts as off.
        assertFalse(on(22, 1))
        // switch lines only for template 22
        val info = com.welvonix.app.entity.device.DeviceInfoEntity(
            "S", null, null, null, 22, 1, null, null, null, null, mapOf("f10" to 1, "f5" to 0)
        )
        assertEquals(listOf("照明" to true, "人感" to false), Logic.buildSwitchLinesState(info).map { it.title to it.isOn })
        assertTrue(Logic.buildSwitchLinesState(info.copy(ui_template = 21)).isEmpty())
    }
}
