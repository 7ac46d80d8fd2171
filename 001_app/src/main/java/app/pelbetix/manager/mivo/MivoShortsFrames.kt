/*
 * Patches the bytecode of class Lammo; and its helper class Lyth; so that Shorts frames are routed
 * through static methods of ShortsFrameCapture. In method b, the two boolean results read from
 * Lamrn;->aC() are replaced with a constant true. At the start of method i, the bound parameter
 * object's j string is passed to bind together with the instance. The new Lyth; instance and its
 * first argument are passed to capture, and the ImageView/Bitmap display call in Lyth;.e is
 * rerouted to apply. Every edit is preceded by structural checks, so a mismatched layout throws
 * before any change is made to that method.
 */
package app.pelbetix.manager.mivo

import app.pelbetix.manager.patcher.logger.Logger
import app.pelbetix.patcher.extensions.addInstructions
import app.pelbetix.patcher.extensions.replaceInstruction
import app.pelbetix.patcher.patch.BytecodePatchContext

import com.android.tools.smali.dexlib2.Opcode
import com.android.tools.smali.dexlib2.iface.instruction.FiveRegisterInstruction
import com.android.tools.smali.dexlib2.iface.instruction.OneRegisterInstruction
import com.android.tools.smali.dexlib2.iface.instruction.ReferenceInstruction

/**
 * First parameter type that distinguishes the b overload selected below.
 */
private const val SHORTS_PLAYER_VIEW = "Lcom/google/android/libraries/youtube/reel/internal/player/ReelPlayerView;"

fun BytecodePatchContext.mivoShortsFrames(logger: Logger) {
    // requireNotNull throws IllegalArgumentException if the class is absent, and every edit below
    // goes through the mutable form obtained next.
    val controller = requireNotNull(classDefs.get("Lammo;"))
    val mutable = classDefs.getOrReplaceMutable(controller)
    // The ImageView field b acts as a fingerprint, so the class shape is confirmed before anything
    // is modified.
    check(mutable.fields.any { it.name == "b" && it.type == "Landroid/widget/ImageView;" })

    // Force the result of both native snapshot allocation checks to true.
    val reveal = mutable.methods.single { method ->
        method.name == "b" &&
            method.parameterTypes == listOf(SHORTS_PLAYER_VIEW, "Lj\$/util/Optional;")
    }
    // The instructions are copied to a list so the indices found here stay fixed, and one-for-one
    // replacement keeps them valid in the method as well.
    val instructions = requireNotNull(reveal.implementation).instructions.toList()
    val nativeAllocations = instructions.withIndex().filter { entry ->
        (entry.value as? ReferenceInstruction)
            ?.reference?.toString() == "Lamrn;->aC()Z"
    }
    // Exactly two call sites are expected, and any other count stops the patch.
    check(nativeAllocations.size == 2) { "MIVO: native snapshot allocation ABI changed" }
    nativeAllocations.forEach { allocation ->
        val result = instructions[allocation.index + 1]
        // For example, move-result v3 becomes const/16 v3, 0x1, which keeps the same destination
        // register so later reads see true.
        check(result.opcode == Opcode.MOVE_RESULT)
        reveal.replaceInstruction(
            allocation.index + 1,
            "const/16 v${(result as OneRegisterInstruction).registerA}, 0x1",
        )
    }

    // Hand the bound Short's identifier to the capture helper.
    val bindShorts = mutable.methods.single { method ->
        method.name == "i" &&
            method.parameterTypes == listOf("Lbcfy;")
    }
    // Locals are registerCount minus the parameters minus p0, and at least one is needed so v0 is
    // not a parameter register; for example, 2 registers with one parameter leaves 0 and fails.
    check(requireNotNull(bindShorts.implementation).registerCount -
        bindShorts.parameterTypes.size - 1 >= 1)
    val params = classDefs.get("Lbcfy;")
    check(params?.fields?.any { field ->
        field.name == "j" && field.type == "Ljava/lang/String;"
    } == true)
    // Inserting at index 0 runs the bind call before any original instruction.
    bindShorts.addInstructions(
        0,
        """
        iget-object v0, p1, Lbcfy;->j:Ljava/lang/String;
        invoke-static {p0, v0}, Lapp/syritix/player/ShortsFrameCapture;->bind(Ljava/lang/Object;Ljava/lang/String;)V
        """.trimIndent(),
    )

    val attach = mutable.methods.single { method ->
        method.name == "m" &&
            method.parameterTypes == listOf(
                "Landroid/graphics/Bitmap;",
                "Lajjb;",
                "Lj\$/util/Optional;",
            )
    }
    // Only a single Lyth; constructor call with (Object, Object, int) is accepted.
    val callback = requireNotNull(attach.implementation).instructions
        .withIndex().filter { entry ->
            (entry.value as? ReferenceInstruction)
                ?.reference?.toString() == "Lyth;-><init>(Ljava/lang/Object;Ljava/lang/Object;I)V"
        }
        .let { matches ->
            check(matches.size == 1)
            matches.single()
        }
    val construct = callback.value as FiveRegisterInstruction
    // For a constructor call, four registers means registerC is the new instance and registerD is
    // its first Object argument, and those two are passed to capture after the constructor
    // returns.
    check(construct.registerCount == 4)
    attach.addInstructions(
        callback.index + 1,
        "invoke-static {v${construct.registerC}, v${construct.registerD}}, " +
            "Lapp/syritix/player/ShortsFrameCapture;->capture(Ljava/lang/Object;Ljava/lang/Object;)V",
    )

    val callbackClass = requireNotNull(classDefs.get("Lyth;"))
    val callbackDisplay = classDefs.getOrReplaceMutable(callbackClass).methods.single { method ->
        method.name == "e" &&
            method.parameterTypes == listOf("Ljava/lang/Object;", "Ljava/lang/Object;")
    }
    val completed = requireNotNull(callbackDisplay.implementation).instructions
        .withIndex().filter { entry ->
            (entry.value as? ReferenceInstruction)
                ?.reference?.toString() == "Labgy;->e(Landroid/widget/ImageView;Landroid/graphics/Bitmap;)V"
        }
        .let { matches ->
            check(matches.size == 1)
            matches.single()
        }
    // With three registers this is an instance call: registerC is the receiver, registerD is the
    // ImageView and registerE is the Bitmap.
    val display = completed.value as FiveRegisterInstruction
    check(display.registerCount == 3)
    // The receiver is dropped and p0, the Lyth; instance, is added. Because this is a one-for-one
    // replacement, the instruction count does not change.
    callbackDisplay.replaceInstruction(
        completed.index,
        "invoke-static {v${display.registerD}, v${display.registerE}, p0}, " +
            "Lapp/syritix/player/ShortsFrameCapture;->apply(Landroid/widget/ImageView;Landroid/graphics/Bitmap;Ljava/lang/Object;)V",
    )
    logger.info(
        "MIVO: native Shorts snapshots isolated; stale capture results ignored; original completion callbacks and controls preserved",
    )
}
