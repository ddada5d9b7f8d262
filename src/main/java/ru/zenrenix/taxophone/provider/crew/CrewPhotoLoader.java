/*
 * loadPhoto returns a Completable that does nothing until it is subscribed. It then requests the
 * photo on the shared server client, decodes it, writes a scaled PNG into the app cache directory
 * and stores the file path on the crew. All work runs on the subscriber's thread.
 */
package ru.zenrenix.taxophone.provider.crew;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.reactivex.Completable;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.crew.model.CrewInfo;

/**
 * Загрузка фотографии водителя: файл нужного размера в кэше приложения.
 */
public class CrewPhotoLoader {

    interface Api {
        @GET("api/crew/photo")
        Call<ResponseBody> photo(@Query("crew_id") int crewId);
    }

    private static CrewPhotoLoader instance;

    public static synchronized CrewPhotoLoader getInstance() {
        if (instance == null) {
            instance = new CrewPhotoLoader();
        }
        return instance;
    }

    /**
     * Downloads the photo, scales it to width x height and stores it; the crew then holds the
     * file's path.
     */
    public Completable loadPhoto(CrewInfo crew, int width, int height) {
        return Completable.fromAction(() -> {
            Response<ResponseBody> response = ZenreNixApi.getInstance().create(Api.class).photo(crew.getId()).execute();
            // A non-2xx status or an empty body fails the Completable, with the HTTP code in the
            // message, for example 404.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("photo request failed: " + response.code());
            }
            Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
            // decodeStream returns null when the bytes cannot be decoded as an image.
            if (bitmap == null) throw new IOException("not an image");

            // There is one file per crew id, for example crew_42.png, so each load for that crew
            // overwrites it.
            File file = new File(TaxophoneApplication.getInstance().getCacheDir(), "crew_" + crew.getId() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect. The stream is closed even
                // if compressing throws.
                Bitmap.createScaledBitmap(bitmap, width, height, true).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The path is set only after the file is written, so on any failure the crew keeps its
            // previous photo.
            crew.setPhoto(file.getAbsolutePath());
        });
    }
}
