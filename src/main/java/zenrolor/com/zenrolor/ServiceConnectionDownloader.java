/*
 * Binds to the downloader service, registers a remote callback with it once connected, and relays
 * the service's download and error updates to an OnServiceConnectionDownloaderCallback.
 * getServiceDownloader returns null until onServiceConnected has run.
 */
package zenrolor.com.zenrolor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public class ServiceConnectionDownloader implements ServiceConnection {
	IDownloader serviceDownloader = null;
	OnServiceConnectionDownloaderCallback updateCallback = null;
	
	public ServiceConnectionDownloader(OnServiceConnectionDownloaderCallback callback){
		this.updateCallback = callback;
	}
	
	public IDownloader getServiceDownloader(){
		return this.serviceDownloader;
	}

	/**
	 * This binder stub is handed to the service and forwards each update straight to
	 * updateCallback.
	 */
	IRemoteCallbackDownloader callback = new IRemoteCallbackDownloader.Stub() {
		@Override
		public void updateDownInfo(DownInfo info) throws RemoteException {
			updateCallback.onDownloadInfoUpdate(info);
		}
		@Override
		public void updateError(int errMode, String errMsg) throws RemoteException {
			updateCallback.onErrorUpdate(errMode, errMsg);
		}
	};

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		serviceDownloader = IDownloader.Stub.asInterface(service);
		try {
			// The callback is registered before onConnectService fires, so listeners can use the
			// service as soon as they are told; a RemoteException skips the notification.
			serviceDownloader.registerCallback(callback); // 콜백 등록
			if(updateCallback != null)updateCallback.onConnectService();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if(serviceDownloader != null) 
			try {
				serviceDownloader.unregisterCallback(callback); // 콜백 해지
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		if(updateCallback != null)updateCallback.onDisConnectService();
	}
}
