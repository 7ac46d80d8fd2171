/*
 * Rewrites a player app's bytecode so that its autoplay state passes through the
 * app.syritix.player.MivoAutoplay extension. It first checks that the Llze; constructor references
 * "main_app_autonav" and that Llze; has a boolean-in method n. It then makes that constructor call
 * captureController before it returns. Boolean writers get their argument filtered at entry, and
 * boolean readers get every return value filtered, both by nativeState. It also forces
 * hideAutoplayButton to false, wraps the one SwitchCompat listener in Llyp;.k, and lets the
 * extension take over SwitchCompat.onDraw; any lookup that does not match exactly throws, even
 * after earlier edits have been applied.
 */
package app.pelbetix.manager.mivo

import app.pelbetix.manager.patcher.logger.Logger
import app.pelbetix.patcher.extensions.addInstruction
import app.pelbetix.patcher.extensions.addInstructions
import app.pelbetix.patcher.extensions.replaceInstruction
import app.pelbetix.patcher.patch.BytecodePatchContext

import com.android.tools.smali.dexlib2.Opcode
import com.android.tools.smali.dexlib2.iface.instruction.FiveRegisterInstruction
import com.android.tools.smali.dexlib2.iface.instruction.OneRegisterInstruction
import com.android.tools.smali.dexlib2.iface.instruction.ReferenceInstruction

internal fun BytecodePatchContext.mivoAutoplay(logger: Logger) {
    val autonav = "main_app_autonav"
    // requireNotNull throws when the descriptor is absent; the mutable def from
    // getOrReplaceMutable is the one the later constructor edits act on.
    val controllerDef = requireNotNull(classDefs["Llze;"])
    val controller = classDefs.getOrReplaceMutable(controllerDef)
    // The match compares the printed form of each instruction reference with the string, so the
    // constructor must hold exactly that reference or the patch throws.
    if (controller.methods.single { it.name == "<init>" }.implementation!!.instructions
        .none { (it as? ReferenceInstruction)?.reference?.toString() == autonav }
    ) throw IllegalStateException("MIVO: native autoplay controller ABI changed")
    check(controller.methods.any {
        it.name == "n" && it.parameterTypes == listOf("Z") && it.returnType == "V"
    })
    // Hand the controller to the extension at the end of its constructor.
    val controllerInit = controller.methods.single { it.name == "<init>" }
    // Collects the index of every return-void, e.g. a single one at index 12 gives [12].
    val controllerReturns = controllerInit.implementation!!.instructions.toList()
        .indices.filter { controllerInit.implementation!!.instructions[it].opcode == Opcode.RETURN_VOID }
    // Exactly one return means the capture call is inserted on the only exit path of the
    // constructor.
    if (controllerReturns.size != 1) throw IllegalStateException("MIVO: unsupported autoplay controller initialization")
    // The return at 12 becomes the capture call and a fresh return-void goes in at 13, so code
    // that reached index 12 now runs the call before returning.
    controllerInit.replaceInstruction(
        controllerReturns.single(),
        "invoke-static/range {p0 .. p0}, Lapp/syritix/player/MivoAutoplay;->captureController(Ljava/lang/Object;)V",
    )
    controllerInit.addInstruction(controllerReturns.single() + 1, "return-void")

    // p1 is overwritten with nativeState(p1) before the first original instruction, so the whole
    // method body sees the filtered value.
    listOf("Llze;" to "n", "Laljz;" to "i").forEach { (descriptor, name) ->
        val owner = requireNotNull(classDefs[descriptor])
        val writer = classDefs.getOrReplaceMutable(owner).methods.single {
            it.name == name && it.parameterTypes == listOf("Z") && it.returnType == "V"
        }
        writer.addInstructions(0, """
            invoke-static {p1}, Lapp/syritix/player/MivoAutoplay;->nativeState(Z)Z
            move-result p1
        """)
    }

    // Route every boolean return of the autoplay readers through nativeState.
    listOf(
        Triple("Llze;", "p", emptyList<String>()),
        Triple("Laljz;", "j", emptyList<String>()),
        Triple("Laljz;", "k", listOf("Lbhrw;")),
    ).forEach { (descriptor, name, params) ->
        val owner = requireNotNull(classDefs[descriptor])
        val method = classDefs.getOrReplaceMutable(owner).methods.single {
            it.name == name && it.parameterTypes == params && it.returnType == "Z"
        }
        // Returns are patched from last to first, because each patch adds two instructions after
        // its index. With returns at 5 and 9, patching 9 first leaves index 5 unchanged.
        method.implementation!!.instructions.toList().indices.filter {
            method.implementation!!.instructions[it].opcode == Opcode.RETURN
        }.ifEmpty { throw IllegalStateException("Check failed.") }
            .asReversed().forEach { index ->
                val register = (method.implementation!!.instructions[index] as OneRegisterInstruction).registerA
                method.replaceInstruction(
                    index,
                    "invoke-static/range {v$register .. v$register}, Lapp/syritix/player/MivoAutoplay;->nativeState(Z)Z",
                )
                method.addInstructions(index + 1, "move-result v$register\nreturn v$register")
            }
    }
    val overlay = classDefs.getOrReplaceMutable(
        requireNotNull(classDefs["Lapp/pelbetix/extension/youtube/patches/HidePlayerOverlayButtonsPatch;"])
    ).methods.single { it.name == "hideAutoplayButton" && it.parameterTypes.isEmpty() && it.returnType == "Z" }
    // The prepended return makes the original body unreachable, so the method always yields false.
    overlay.addInstructions(0, "const/4 v0, 0x0\nreturn v0")
    val overlayReader = classDefs.getOrReplaceMutable(requireNotNull(classDefs["Llyp;"])).methods.single {
        it.name == "k" && it.parameterTypes.isEmpty() && it.returnType == "V"
    }
    val overlayInstructions = overlayReader.implementation!!.instructions.toList()
    // Locate the single SwitchCompat listener binding.
    val bindings = overlayInstructions.withIndex().filter {
        (it.value as? ReferenceInstruction)?.reference?.toString() ==
            "Landroid/support/v7/widget/SwitchCompat;->setOnCheckedChangeListener(Landroid/widget/CompoundButton\$OnCheckedChangeListener;)V"
    }
    // Zero or several matching bindings mean the listener cannot be chosen without ambiguity, so
    // the patch stops.
    if (bindings.size != 1) throw IllegalStateException("MIVO: native autoplay toggle listener changed")
    val binding = bindings.single()
    val bind = binding.value as FiveRegisterInstruction
    // With two registers, C is the SwitchCompat receiver and D the listener; D is replaced by the
    // wrapped listener just before the original call reads it.
    check(bind.registerCount == 2)
    overlayReader.addInstructions(binding.index, """
        invoke-static {v${bind.registerC}, v${bind.registerD}}, Lapp/syritix/player/MivoAutoplay;->wrapListener(Landroid/widget/CompoundButton;Landroid/widget/CompoundButton${'$'}OnCheckedChangeListener;)Landroid/widget/CompoundButton${'$'}OnCheckedChangeListener;
        move-result-object v${bind.registerD}
    """)

    val switchDef = requireNotNull(classDefs["Landroid/support/v7/widget/SwitchCompat;"])
    val draw = classDefs.getOrReplaceMutable(switchDef).methods.single {
        it.name == "onDraw" && it.parameterTypes == listOf("Landroid/graphics/Canvas;") && it.returnType == "V"
    }
    // The draw hook writes v0, so the frame must have a local below p0/p1.
    val existingRegisters = draw.implementation!!.registerCount
    // The frame needs at least 3 registers so v0 is a local below p0 and p1. It can have at most
    // 16, because with 16 registers p1 is v15, the highest register the non-range invoke can name.
    check(existingRegisters in 3..16)
    // A true result from draw returns early and skips the original drawing; false jumps to the nop
    // and falls into the original body.
    draw.addInstructions(0, """
        invoke-static {p0, p1}, Lapp/syritix/player/MivoAutoplay;->draw(Landroid/widget/CompoundButton;Landroid/graphics/Canvas;)Z
        move-result v0
        if-eqz v0, :mivo_original_switch_draw
        return-void
        :mivo_original_switch_draw
        nop
    """)
    logger.info("MIVO: PRO autoplay toggle restored in native player slot; foreground/background readers and stores guarded")
}
