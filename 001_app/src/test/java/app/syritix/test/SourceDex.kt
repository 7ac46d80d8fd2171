/*
 * Test helper: the dex of a player source, holding the classes and methods that the mivoAutoplay
 * and mivoShortsFrames patches look up (assembled from smali).
 */
package app.syritix.test

import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.writer.io.MemoryDataStore
import com.android.tools.smali.dexlib2.writer.pool.DexPool
import com.android.tools.smali.smali.SmaliTestUtils

/**
 * Each call assembles this fixed set of classes into one dex in memory.
 */
object SourceDex {
    /**
     * Each string is the smali of one class, eight in all. Only Llze's constructor depends on
     * autonav, loading it with const-string, so calls differ in that one constant alone. In
     * Laljz.k, if-eqz jumps to :done while v0 is still 0, so a null argument returns 0 and any
     * other returns 1. ${'$'} puts a literal dollar sign into the raw string.
     */
    private fun classes(autonav: String) = listOf(
        """
        .class public Llze;
        .super Ljava/lang/Object;
        .method public constructor <init>()V
            .registers 2
            invoke-direct {p0}, Ljava/lang/Object;-><init>()V
            const-string v0, "$autonav"
            return-void
        .end method
        .method public n(Z)V
            .registers 2
            return-void
        .end method
        .method public p()Z
            .registers 2
            const/4 v0, 0x1
            return v0
        .end method
        """,
        """
        .class public Laljz;
        .super Ljava/lang/Object;
        .method public i(Z)V
            .registers 2
            return-void
        .end method
        .method public j()Z
            .registers 2
            const/4 v0, 0x1
            return v0
        .end method
        .method public k(Lbhrw;)Z
            .registers 3
            const/4 v0, 0x0
            if-eqz p1, :done
            const/4 v0, 0x1
            return v0
            :done
            return v0
        .end method
        """,
        """
        .class public Lapp/pelbetix/extension/youtube/patches/HidePlayerOverlayButtonsPatch;
        .super Ljava/lang/Object;
        .method public static hideAutoplayButton()Z
            .registers 1
            const/4 v0, 0x1
            return v0
        .end method
        """,
        """
        .class public Llyp;
        .super Ljava/lang/Object;
        .method public k()V
            .registers 3
            const/4 v0, 0x0
            const/4 v1, 0x0
            invoke-virtual {v0, v1}, Landroid/support/v7/widget/SwitchCompat;->setOnCheckedChangeListener(Landroid/widget/CompoundButton${'$'}OnCheckedChangeListener;)V
            return-void
        .end method
        """,
        """
        .class public Landroid/support/v7/widget/SwitchCompat;
        .super Ljava/lang/Object;
        .method public onDraw(Landroid/graphics/Canvas;)V
            .registers 3
            return-void
        .end method
        """,
        """
        .class public Lammo;
        .super Ljava/lang/Object;
        .field public b:Landroid/widget/ImageView;
        .method public b(Lcom/google/android/libraries/youtube/reel/internal/player/ReelPlayerView;Lj${'$'}/util/Optional;)V
            .registers 4
            invoke-static {}, Lamrn;->aC()Z
            move-result v0
            invoke-static {}, Lamrn;->aC()Z
            move-result v0
            return-void
        .end method
        .method public i(Lbcfy;)V
            .registers 3
            return-void
        .end method
        .method public m(Landroid/graphics/Bitmap;Lajjb;Lj${'$'}/util/Optional;)V
            .registers 8
            new-instance v0, Lyth;
            const/4 v3, 0x0
            invoke-direct {v0, v1, v2, v3}, Lyth;-><init>(Ljava/lang/Object;Ljava/lang/Object;I)V
            return-void
        .end method
        """,
        """
        .class public Lbcfy;
        .super Ljava/lang/Object;
        .field public j:Ljava/lang/String;
        """,
        """
        .class public Lyth;
        .super Ljava/lang/Object;
        .method public e(Ljava/lang/Object;Ljava/lang/Object;)V
            .registers 6
            const/4 v0, 0x0
            const/4 v1, 0x0
            const/4 v2, 0x0
            invoke-virtual {v0, v1, v2}, Labgy;->e(Landroid/widget/ImageView;Landroid/graphics/Bitmap;)V
            return-void
        .end method
        """,
    )

    /** The source dex; another autonav string makes the autoplay controller fail its match. */
    fun dex(autonav: String = "main_app_autonav"): ByteArray {
        // The pool gathers the compiled classes into a single dex, sharing the strings, types and
        // references they have in common.
        val pool = DexPool(Opcodes.getDefault())
        // Each text compiles alone into one ClassDef after trimIndent strips the Kotlin
        // indentation; a reference to another class, such as Llyp's call on SwitchCompat, is only
        // recorded, so the order of the texts does not matter.
        classes(autonav).forEach { pool.internClass(SmaliTestUtils.compileSmali(it.trimIndent())) }
        val store = MemoryDataStore()
        // writeTo fills the in-memory store, whose buffer can be longer than the bytes written;
        // copyOf(store.size) keeps exactly the dex.
        pool.writeTo(store)
        return store.data.copyOf(store.size)
    }
}
