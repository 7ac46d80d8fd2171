/*
 * Foreground service that takes one inline download request per start, read from intent extras,
 * and checks it against MivoDownloadAvailability. Accepted requests post a low-importance
 * notification, promote the service to the foreground and hand the work to runInlineDownload on an
 * IO coroutine, keyed by startId. Destroying the service cancels every download still running.
 */
package app.pelbetix.manager.mivo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MivoInlineStartService:Service(){
    private val scope=CoroutineScope(SupervisorJob()+Dispatchers.IO)
    internal val handoffs=mutableSetOf<Int>()
    override fun onBind(intent:Intent?)=null
    override fun onStartCommand(intent:Intent?,flags:Int,startId:Int):Int{
        val folder=intent?.getStringExtra("folder")
        val audio=intent?.getBooleanExtra("audio",false)==true
        val shorts=intent?.getBooleanExtra("shorts",false)==true
        // A null intent or a missing extra gives -1.0.
        val start=intent?.getDoubleExtra("start",-1.0)?:-1.0
        val end=intent?.getDoubleExtra("end",-1.0)?:-1.0
        val offlineSave=intent?.getBooleanExtra("offlineSave",false)==true
        val watchDownload=intent?.getBooleanExtra("watchDownload",false)==true
        // In offline-only mode a request passes only when offlineSave is true exactly when
        // watchDownload is not set; for example watchDownload=true with offlineSave=false passes.
        if(!MivoDownloadAvailability.allowsInline(folder,audio,shorts,start,end,watchDownload)||MivoDownloadAvailability.offlineOnly&&offlineSave!=!watchDownload){stopSelf(startId);return START_NOT_STICKY}
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel("mivo_downloads","Загрузки MIVO",NotificationManager.IMPORTANCE_LOW))
        val foreground=NotificationCompat.Builder(this,"mivo_downloads").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("MIVO Tube").setContentText("Подготовка загрузки…").setOngoing(true).build()
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)startForeground(7002,foreground,ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)else startForeground(7002,foreground)
        // Accepted startIds are recorded under the set's own lock, because other threads can reach
        // it.
        synchronized(handoffs){handoffs.add(startId)}
        // SupervisorJob keeps one failed download from cancelling the others in the scope.
        scope.launch{runInlineDownload(intent,this@MivoInlineStartService,audio,shorts,folder,start,end,offlineSave,watchDownload,startId)}
        return START_NOT_STICKY
    }
    /**
     * When the system ends the foreground time allowance, stopSelf() without an id stops the whole
     * service, whichever starts are pending.
     */
    override fun onTimeout(startId:Int,fgsType:Int){stopForeground(STOP_FOREGROUND_REMOVE);stopSelf()}
    override fun onDestroy(){scope.cancel();super.onDestroy()}
}
