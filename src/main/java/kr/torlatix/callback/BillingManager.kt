package kr.torlatix.callback

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Google Play 자동결제(구독) 매니저 — 서버 검증 없는 클라이언트 전용 방식.
 *
 * 보안 한계(의도적 채택):
 * - Pro 상태([isPro])는 기기 로컬에만 저장된다.
 * - [PurchasesUpdatedListener]에서 받은 구매는 그대로 수용한다(서버 영수증 대조 없음).
 * - 자동 갱신/해지 판정은 [sync]로 재평가될 때 반영된다.
 */
object BillingManager {

    /** Play Console에 등록된 구독 상품 ID. */
    const val PRODUCT_ID = "callback_lite_sub"
    const val PLAN_MONTHLY = "monthly"
    const val PLAN_YEARLY = "yearly"

    /** 기본요금제(basePlanId)별 결제 오퍼 토큰과 Play가 반환한 표시 가격. */
    data class Plan(val basePlanId: String, val offerToken: String, val formattedPrice: String)

    /** Pro 상태가 실제로 바뀔 때마다 호출. */
    @Volatile
    var onProChanged: (() -> Unit)? = null

    /** 현재 구독 상태. 화면이 프로 기능을 제어할 때 사용한다. */
    fun isPro(ctx: Context): Boolean = UsageManager.isPro(ctx)

    /** 구독 상태 갱신. 값이 실제로 바뀌었을 때만 저장·콜백을 수행한다. */
    private fun setPro(ctx: Context, v: Boolean) {
        if (Store.b(ctx, "pro", false) == v) return
        Store.setB(ctx, "pro", v)
        onProChanged?.invoke()
    }

    /** 구매 업데이트 리스너가 사용할 애플리케이션 컨텍스트. */
    @Volatile
    private var appCtx: Context? = null
    private val purchasesListener = PurchasesUpdatedListener { result, purchases ->
        val ctx = appCtx ?: return@PurchasesUpdatedListener
        when {
            result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null ->
                handlePurchases(ctx, purchases)
            // 이미 구독 중인 상품을 다시 구매 시도한 경우 — 동기화만 하면 된다.
            result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                sync(ctx, null)
            else -> Unit // 사용자 취소/네트워크 오류 등 — 상태는 그대로 둔다(다음 sync에서 정상화)
        }
    }

    private var client: BillingClient? = null
    private var connecting = false
    // 연결 결과(성공/실패)를 기다리는 호출들
    private val pending = mutableListOf<(BillingClient?) -> Unit>()

    @Synchronized
    private fun ensureClient(ctx: Context): BillingClient {
        client?.let { return it }
        val c = BillingClient.newBuilder(ctx.applicationContext)
            .setListener(purchasesListener)
            // 보류 중 구매(Pending) 지원 플래그
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()
        client = c
        return c
    }

    /** 연결을 보장한 뒤 콜백 호출. 이미 연결됐으면 즉시 호출한다. */
    private fun withConnection(ctx: Context, onReady: (BillingClient?) -> Unit) {
        val c = ensureClient(ctx)
        if (c.isReady) {
            onReady(c)
            return
        }
        synchronized(pending) {
            pending.add(onReady)
            if (connecting) return
            connecting = true
        }
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val ok = result.responseCode == BillingClient.BillingResponseCode.OK
                flush(if (ok) c else null)
            }
            override fun onBillingServiceDisconnected() {
                // 다음 요청 때 다시 연결한다(연결 결과를 기다리던 현재 호출은 실패 처리)
                flush(null)
            }
        })
    }

    private fun flush(c: BillingClient?) {
        val list = synchronized(pending) {
            val copy = pending.toList()
            pending.clear()
            connecting = false
            copy
        }
        for (cb in list) {
            // 예외가 다른 콜백으로 번지지 않도록 격리
            try { cb(c) } catch (_: Exception) {}
        }
    }

    /** 구독 구매 목록을 처리한다. 구매 완료 건이 있으면 미승인 건을 승인하고 Pro로 설정한다. */
    private fun handlePurchases(ctx: Context, purchases: List<Purchase>) {
        var active = false
        for (p in purchases) {
            if (!p.products.contains(PRODUCT_ID)) continue
            if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                active = true
                if (!p.isAcknowledged) acknowledge(p.purchaseToken, retryLeft = 2)
            }
        }
        if (active) setPro(ctx, true)
    }

    private fun acknowledge(token: String, retryLeft: Int) {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
        client?.acknowledgePurchase(params) { r ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK && retryLeft > 0) {
                // 실패 시 짧게 지연 후 재시도
                Handler(Looper.getMainLooper()).postDelayed(
                    { acknowledge(token, retryLeft - 1) }, 3000L
                )
            }
        }
    }

    /** 구독 상태 재동기화. 조회된 구독 건 중 PURCHASED 상태가 있을 때만 Pro로 판정 —
     *  그 외(만료/해지/빈 목록)는 전부 무료. 콜백(선택)에는 active 여부, 실패 시 null을 전달. */
    fun sync(ctx: Context, onDone: ((Boolean?) -> Unit)?) {
        appCtx = ctx.applicationContext
        withConnection(ctx) { c ->
            if (c == null) { onDone?.invoke(null); return@withConnection }
            val qp = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            c.queryPurchasesAsync(qp) { result, purchases ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    onDone?.invoke(null) // 조회 실패 — 기존 로컬 상태 유지(불필요한 강등 방지)
                    return@queryPurchasesAsync
                }
                val mine = purchases.filter { it.products.contains(PRODUCT_ID) }
                val active = mine.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                // 미승인 건 정리
                handlePurchases(ctx, mine)
                setPro(ctx, active)
                onDone?.invoke(active)
            }
        }
    }

    /** 요금제별 가격 조회. 가격은 하드코딩하지 않고 Play가 돌려주는 값을 그대로 쓴다.
     *
     *  성공 시 (구독 상품 상세, 기본요금제별 Plan 목록). 상품을 못 찾거나 연결/조회에
     *  실패하면 (null, 빈 목록). */
    fun queryPlans(ctx: Context, onResult: (ProductDetails?, List<Plan>) -> Unit) {
        appCtx = ctx.applicationContext
        withConnection(ctx) { c ->
            if (c == null) { onResult(null, emptyList()); return@withConnection }
            val qp = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(PRODUCT_ID)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                )
                .build()
            c.queryProductDetailsAsync(qp) { result, list ->
                val pd = if (result.responseCode == BillingClient.BillingResponseCode.OK) list.firstOrNull() else null
                onResult(pd, if (pd == null) emptyList() else plansOf(pd))
            }
        }
    }

    /** 기본요금제별로 결제할 오퍼(오퍼 ID 없는 기본 오퍼 우선, 없으면 첫 오퍼)를 고른다.
     *  가격은 Play Console이 반환한 [ProductDetails.PricingPhase] 목록에서 가져온다. */
    private fun plansOf(pd: ProductDetails): List<Plan> {
        val offers = pd.subscriptionOfferDetails ?: return emptyList()
        val plans = offers.groupBy { it.basePlanId }.mapNotNull { (base, group) ->
            // 오퍼 ID 없는 기본가 오퍼를 우선한다
            val offer = group.firstOrNull { it.offerId == null } ?: group.first()
            // 목록 맨 끝 단계(반복 결제)의 가격
            val price = offer.pricingPhases.pricingPhaseList.lastOrNull()?.formattedPrice
            if (price == null) null else Plan(base, offer.offerToken, price)
        }
        return plans.sortedBy { if (it.basePlanId == PLAN_MONTHLY) 0 else 1 } // 월간 먼저
    }

    /** 결제 시트 띄우기. [offerToken]은 선택한 요금제(Plan)에서 온다. */
    fun launchPurchase(act: Activity, pd: ProductDetails, offerToken: String, onFail: () -> Unit) {
        appCtx = act.applicationContext
        withConnection(act) { c ->
            act.runOnUiThread {
                if (act.isFinishing || act.isDestroyed) return@runOnUiThread
                if (c == null) { onFail(); return@runOnUiThread }
                val params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(pd)
                                .setOfferToken(offerToken)
                                .build()
                        )
                    )
                    .build()
                val res = c.launchBillingFlow(act, params)
                if (res.responseCode != BillingClient.BillingResponseCode.OK) onFail()
            }
        }
    }
}
