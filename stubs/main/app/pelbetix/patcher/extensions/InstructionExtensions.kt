/*
 * Stand-in for the patcher library (not served): edits a method body with smali text. The text is
 * assembled by smali in a scratch method with the same registers, parameters and static flag, so
 * p-registers name the same registers; labels inside the text are moved over as labels of the
 * edited method.
 */
package app.pelbetix.patcher.extensions

import app.pelbetix.patcher.patch.MutableMethod
import com.android.tools.smali.dexlib2.AccessFlags
import com.android.tools.smali.dexlib2.Opcode
import com.android.tools.smali.dexlib2.builder.BuilderOffsetInstruction
import com.android.tools.smali.dexlib2.builder.MutableMethodImplementation
import com.android.tools.smali.dexlib2.builder.instruction.BuilderInstruction10t
import com.android.tools.smali.dexlib2.builder.instruction.BuilderInstruction10x
import com.android.tools.smali.dexlib2.builder.instruction.BuilderInstruction21t
import com.android.tools.smali.dexlib2.builder.instruction.BuilderInstruction22t
import com.android.tools.smali.dexlib2.iface.instruction.OneRegisterInstruction
import com.android.tools.smali.dexlib2.iface.instruction.TwoRegisterInstruction
import com.android.tools.smali.smali.SmaliTestUtils

fun MutableMethod.addInstruction(index: Int, smali: String) = addInstructions(index, smali)

fun MutableMethod.addInstructions(index: Int, smali: String) {
    val body = requireNotNull(implementation)
    val snippet = assemble(this, smali)
    val branches = mutableListOf<Pair<Int, BuilderOffsetInstruction>>()
    snippet.instructions.toList().forEachIndexed { offset, instruction ->
        if (instruction is BuilderOffsetInstruction) {
            branches += offset to instruction
            body.addInstruction(index + offset, BuilderInstruction10x(Opcode.NOP))
        } else body.addInstruction(index + offset, instruction)
    }
    // Branches are rebuilt once every instruction of the text stands, so forward labels resolve.
    branches.forEach { (offset, branch) ->
        val target = body.newLabelForIndex(index + branch.target.location.index)
        body.replaceInstruction(index + offset, when (branch) {
            is BuilderInstruction21t -> BuilderInstruction21t(branch.opcode, (branch as OneRegisterInstruction).registerA, target)
            is BuilderInstruction22t -> BuilderInstruction22t(branch.opcode, (branch as TwoRegisterInstruction).registerA, branch.registerB, target)
            is BuilderInstruction10t -> BuilderInstruction10t(branch.opcode, target)
            else -> throw IllegalArgumentException("Unsupported branch ${branch.opcode}")
        })
    }
}

fun MutableMethod.replaceInstruction(index: Int, smali: String) {
    val instructions = assemble(this, smali).instructions
    require(instructions.size == 1) { "One instruction expected: $smali" }
    requireNotNull(implementation).replaceInstruction(index, instructions.single())
}

private fun assemble(method: MutableMethod, smali: String): MutableMethodImplementation {
    val static = AccessFlags.STATIC.isSet(method.accessFlags)
    val text = """
        .class public Lmivo/Snippet;
        .super Ljava/lang/Object;
        .method public ${if (static) "static " else ""}snippet(${method.parameterTypes.joinToString("")})${method.returnType}
        .registers ${requireNotNull(method.implementation).registerCount}
        ${smali.trimIndent()}
        .end method
    """.trimIndent()
    val compiled = SmaliTestUtils.compileSmali(text).methods.single()
    return MutableMethodImplementation(requireNotNull(compiled.implementation))
}
