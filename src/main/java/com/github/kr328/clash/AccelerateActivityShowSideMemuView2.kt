package com.github.kr328.clash

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * A no-argument callable bound to the given activity that calls closeSidebar on it.
 */
class AccelerateActivityShowSideMemuView2(activity: AccelerateActivity) :
    FunctionReference(0, activity), Function0<Unit> {
    public override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(
        AccelerateActivity::class.java
    )

    /**
     * getName and getSignature describe the target for reflection and equality checks.
     */
    public override fun getName(): String = "closeSidebar"

    public override fun getSignature(): String = "closeSidebar()V"

    /**
     * The receiver is always the activity passed to the constructor.
     */
    public override operator fun invoke() {
        (this.receiver as AccelerateActivity).closeSidebar()
    }
}
