/*
 * Connects a Flutter UI to Android-side services over three method channels: a fixed build flavor,
 * label printing through a PrinterManager, and the current WiFi SSID. The printer is created in
 * onCreate and released in onDestroy, and the channel handlers reach it through the nullable
 * printer field. A print request is handled on the main thread, then moves to the IO dispatcher.
 * There it opens the printer, waits for its status, and lays out one label job. It commits that
 * job once per requested copy and closes the printer in a finally block.
 */
package com.symevan.gs25store.manager

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import labelprinter.PrinterManager

class MainActivity : FlutterActivity() {

    companion object {
        private const val CHANNEL = "bluetoothLabelPrinter"
    }

    /**
     * Null until onCreate runs; every use goes through ?., so printer calls are skipped while it
     * is null.
     */
    private var printer: PrinterManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        printer = PrinterManager.Factory.create()
    }

    override fun onDestroy() {
        // The printer is quit before the superclass tears down the activity.
        printer?.quit()
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        /* Flavor */
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "flavor"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getFlavor" -> {
                    // Always answers "prod"; any other method on the "flavor" channel gets
                    // notImplemented.
                    val flavor = "prod"
                    result.success(flavor)
                }
                else -> result.notImplemented()
            }
        }
        /* Flavor */

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, CHANNEL
        ).setMethodCallHandler { call, result ->
            val methodName = call.method
            if (methodName == "printLabel") {
                // The arguments must be a Map holding a String "labelType"; otherwise the cast
                // throws inside the handler before any reply is sent.
                val arguments = call.arguments as Map<*, *>
                val type = arguments["labelType"] as String
                when (type) {
                    "goodsDiscountTag" -> {
                        // The coroutine runs on Main so that result is answered on the main
                        // thread, while the print function itself switches to IO. The reply comes
                        // only after every copy is committed, which takes at least the 4 s status
                        // wait plus 2 s per copy.
                        CoroutineScope(Dispatchers.Main).launch {
                            val success = printGoodsDiscountTag(arguments)
                            result.success(success ?: false)
                        }
                    }
                    "goodsPriceTag" -> {
                        CoroutineScope(Dispatchers.Main).launch {
                            val success = printGoodsPriceTag(arguments)
                            result.success(success ?: false)
                        }
                    }
                    else -> result.notImplemented()
                }
            } else if (methodName == "printerClose") {
                // Closes the printer synchronously and replies null; no print job state is checked
                // first.
                closePrinter()
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        /* WiFi 정보 */
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "gs25store.wifi_info"
        ).setMethodCallHandler { call, result ->
            if (call.method == "getWifiName") {
                // Replies with an error only when getWifiName returns null; any SSID string, even
                // an empty one, is sent as success.
                val wifiName = getWifiName()
                if (wifiName != null) {
                    result.success(wifiName)
                } else {
                    result.error("UNAVAILABLE", "WiFi name not available.", null)
                }
            } else {
                result.notImplemented()
            }
        }
        /* WiFi 정보 */
    }

    /**
     * Suspends the caller on IO for 4000 ms before reading the status. If printer is null, the
     * result is the string "null", which fails the "Connected" check in both print paths.
     */
    private suspend fun getPrinterState(): String {
        // 프린터의 응답 속도가 느려, 잠시 딜레이한 후 state 값을 받아옴
        return withContext(Dispatchers.IO) {
            delay(4000)
            return@withContext printer?.status.toString()
        }
    }

    private fun getWifiName(): String? {
        // Reads the SSID from the system WifiManager's connection info through the application
        // context.
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectionInfo = wifiManager.connectionInfo
        // The SSID is returned with surrounding double quotes when it decodes as UTF-8, so
        // they are stripped here.
        return connectionInfo.ssid.replace("\"", "")
    }

    /**
     * True only when printer is non-null and its openPrinter call returns true. The default empty
     * name is used by the price-tag path.
     */
    suspend fun openPrinter(name: String = ""): Boolean {
        return withContext(Dispatchers.IO) {
            printer?.openPrinter(name) == true
        }
    }

    private suspend fun printGoodsDiscountTag(arguments: Map<*, *>): Boolean? {
        return withContext(Dispatchers.IO) {
            try {
                // Each key must be present with a String value; a missing key or another type
                // throws on the cast, and the call returns false.
                val printCount = arguments["printCount"] as String
                val uri = arguments["uri"] as String
                val discount = arguments["discount"] as String
                val goodsNm = arguments["goodsNm"] as String
                val price = arguments["price"] as String
                val discountPrice = arguments["discountPrice"] as String
                val printerName = arguments["printerName"] as String
                // printCount must parse as a decimal integer, and a negative value makes the array
                // allocation throw; either returns false.
                val count = printCount.toInt()
                // One slot per copy. With count 0 the array is empty, no job is committed, and the
                // function still returns true, because any() on an empty array is false.
                var isSuccess = BooleanArray(count)
                val labelWidth = 50.0
                val labelHeight = 35.0

                // 프린터 열기
                val open = openPrinter(printerName)

                // 프린터 상태 체크
                val status = getPrinterState()
                // Read after openPrinter, so this is the name of the printer just opened, or "" if
                // printer is null.
                val name = printer?.printerName ?: ""

                // Printing proceeds only if the open succeeded and the status text contains
                // "Connected"; either failing returns false, and finally still closes the printer.
                if (open && status.contains("Connected")) {
                    // 1롤당 출력 갯수 설정
                    printer?.setCopies(1)

                    // 라벨 용지 G5 세로 설정 차이 처리
                    var g5Value = 0.0
                    // For a printer whose name contains "G5", every y position is shifted by 1.5;
                    // for example, the goods name moves from 1.7 to 3.2.
                    if (name.contains("G5")) {
                        g5Value = 1.5
                    }

                    // The job is started once, with a 50 by 35 layout. All draw calls below add to
                    // this job, and commitJob then sends it repeatedly.
                    printer?.startJob(labelWidth, labelHeight, 0)

                    // 상품명
                    printer?.drawText(
                        goodsNm,
                        3.8,
                        1.7 + g5Value,
                        labelWidth - 8.0,
                        6.0,
                        6.0,
                        1
                    )

                    // 바코드 (QR)
                    printer?.draw2DQRCode(
                        uri,
                        4.8,
                        20.3 + g5Value,
                        13.0
                    )

                    // %, 원
                    printer?.drawText("%", 13.3, 13.1 + g5Value, 3.4, 3.8, 3.5, 1)
                    printer?.drawText("원", 42.0, 28.1 + g5Value, 3.4, 3.8, 3.5, 0)

                    // Called after the "%" and "원" texts are drawn, and before the discount, price
                    // and discounted-price texts.
                    printer?.setItemHorizontalAlignment(2)
                    // 할인율
                    printer?.drawText(discount, 1.9, 11.0 + g5Value, 11.0, 6.8, 6.8, 1)

                    // 기존 가격
                    printer?.drawText(price, 20.0, 21.1 + g5Value, 20.0, 4.0, 4.0, 1)

                    // 할인 적용 후 가격
                    printer?.drawText(discountPrice, 21.0, 26.3 + g5Value, 20.0, 6.5, 6.5, 1)

                    // Each copy is committed separately with a 2000 ms pause after it. For
                    // printCount "3" that means three commits and about 6 s of waiting.
                    for (idx in 0 until count) {
                        isSuccess[idx] = printer?.commitJob() == true
                        delay(2000)
                    }

                    printer?.closePrinter()
                    // True only when every commit returned true; one false slot, for example
                    // [true, false, true], gives false.
                    return@withContext (!isSuccess.any { !it })
                } else {
                    return@withContext false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext false
            } finally {
                // Runs on every exit path, including the not-connected branch and a caught
                // exception.
                printer?.closePrinter()
            }
        }
    }

    private suspend fun printGoodsPriceTag(arguments: Map<*, *>): Boolean? {
        return withContext(Dispatchers.IO) {
            try {
                // Reads only printCount, goodsCd, goodsNm and price. The same cast and toInt rules
                // as the discount tag apply, and any failure returns false.
                val printCount = arguments["printCount"] as String
                val goodsCd = arguments["goodsCd"] as String
                val goodsNm = arguments["goodsNm"] as String
                val price = arguments["price"] as String
                val count = printCount.toInt()
                var isSuccess = BooleanArray(count)
                val labelWidth = 50.0
                val labelHeight = 30.0

                // 프린터 열기
                val open = openPrinter()

                // 프린터 상태 체크
                val status = getPrinterState()
                val name = printer?.printerName ?: ""

                println("#########$name")

                // Unlike the discount tag, copies are not set here and the layout height is 30.
                // The G5 shift still applies, so for a G5 printer the barcode y becomes 30.0.
                if (open && status.contains("Connected")) {
                    // 라벨 용지 G5 세로 설정 차이 처리
                    var g5Value = 0.0
                    if (name.contains("G5")) {
                        g5Value = 1.5
                    }

                    printer?.startJob(labelWidth, labelHeight, 0)

                    // 원
                    printer?.drawBoldText("원", 41.0, 3.1 + g5Value, 6.0, 6.0, 6.0, 1)

                    // 가격
                    printer?.setItemHorizontalAlignment(1)
                    // Drawn after alignment is set to 1; the "원" text before it is drawn without
                    // that call.
                    printer?.drawBoldText(
                        price,
                        2.0,
                        1.0 + g5Value,
                        38.0,
                        8.6,
                        8.6,
                        1
                    )

                    // 상품명
                    printer?.drawBoldText(
                        goodsNm,
                        4.5,
                        10.5 + g5Value,
                        38.0,
                        6.8,
                        6.8,
                        1
                    )

                    // 바코드 (1D Barcode)
                    printer?.draw1DBarcode(
                        goodsCd,
                        60,
                        4.5,
                        28.5 + g5Value,
                        38.0,
                        8.8,
                        3.8
                    )

                    // The same per-copy commit and 2000 ms pause as the discount tag; printCount
                    // "0" commits nothing and returns true.
                    for (idx in 0 until count) {
                        isSuccess[idx] = printer?.commitJob() == true
                        delay(2000)
                    }

                    return@withContext (!isSuccess.any { !it })
                } else {
                    return@withContext false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext false
            } finally {
                // This is the only close on the price-tag path, and it runs whether printing
                // succeeded, was refused, or threw.
                printer?.closePrinter()
            }
        }
    }

    // 프린터 연결 종료
    private fun closePrinter() {
        // Used by the "printerClose" channel method; it does nothing while printer is null.
        printer?.closePrinter()
    }
}
