/*
 * Stand-in for the patcher library (not served), on smali-dexlib2: the classes of one dex that
 * patches look up by type descriptor, and mutable copies of the ones they edit. get() writes the
 * dex again with the edited classes in place of the originals.
 */
package app.pelbetix.patcher.patch

import app.pelbetix.patcher.PatchesResult
import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.base.reference.BaseMethodReference
import com.android.tools.smali.dexlib2.base.reference.BaseTypeReference
import com.android.tools.smali.dexlib2.builder.MutableMethodImplementation
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile
import com.android.tools.smali.dexlib2.iface.Annotation
import com.android.tools.smali.dexlib2.iface.ClassDef
import com.android.tools.smali.dexlib2.iface.Field
import com.android.tools.smali.dexlib2.iface.Method
import com.android.tools.smali.dexlib2.iface.MethodParameter
import com.android.tools.smali.dexlib2.writer.io.MemoryDataStore
import com.android.tools.smali.dexlib2.writer.pool.DexPool

class BytecodePatchContext(dex: ByteArray) {
    private val file = DexBackedDexFile(Opcodes.getDefault(), dex)
    val classDefs = ClassDefs(file.classes)

    fun get(): PatchesResult {
        val pool = DexPool(file.opcodes)
        classDefs.all().forEach(pool::internClass)
        val store = MemoryDataStore()
        pool.writeTo(store)
        return PatchesResult(store.data.copyOf(store.size))
    }

    class ClassDefs(classes: Iterable<ClassDef>) {
        private val byType = LinkedHashMap<String, ClassDef>().apply { classes.forEach { put(it.type, it) } }

        operator fun get(type: String): ClassDef? = byType[type]

        fun getOrReplaceMutable(def: ClassDef): MutableClass =
            def as? MutableClass ?: MutableClass(def).also { byType[def.type] = it }

        internal fun all(): Collection<ClassDef> = byType.values
    }
}

/** A class whose methods can be edited; every method body becomes a MutableMethodImplementation. */
class MutableClass(private val def: ClassDef) : BaseTypeReference(), ClassDef {
    private val editable = def.methods.map(::MutableMethod)

    override fun getType(): String = def.type
    override fun getAccessFlags() = def.accessFlags
    override fun getSuperclass(): String? = def.superclass
    override fun getInterfaces(): List<String> = def.interfaces
    override fun getSourceFile(): String? = def.sourceFile
    override fun getAnnotations(): Set<Annotation> = def.annotations
    override fun getStaticFields(): Iterable<Field> = def.staticFields
    override fun getInstanceFields(): Iterable<Field> = def.instanceFields
    override fun getFields(): Iterable<Field> = def.fields
    // def.methods lists the direct methods first, then the virtual ones.
    override fun getDirectMethods(): Iterable<Method> = editable.take(def.directMethods.count())
    override fun getVirtualMethods(): Iterable<Method> = editable.drop(def.directMethods.count())
    override fun getMethods(): List<MutableMethod> = editable
}

class MutableMethod(private val original: Method) : BaseMethodReference(), Method {
    private val body = original.implementation?.let(::MutableMethodImplementation)

    override fun getDefiningClass(): String = original.definingClass
    override fun getName(): String = original.name
    override fun getParameterTypes(): List<String> = original.parameterTypes.map { it.toString() }
    override fun getParameters(): List<MethodParameter> = original.parameters
    override fun getReturnType(): String = original.returnType
    override fun getAccessFlags() = original.accessFlags
    override fun getAnnotations(): Set<Annotation> = original.annotations
    override fun getHiddenApiRestrictions() = original.hiddenApiRestrictions
    override fun getImplementation(): MutableMethodImplementation? = body
}
