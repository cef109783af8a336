package ralvefen.smartkitty;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Declared for AfterLogin, which stops it; nothing starts it. */
public class StatusService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Null: the service offers no binding.
        return null;
    }
}
