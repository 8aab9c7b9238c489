/*
 * Serializes a value as UTF-8 JSON into an in-memory buffer, using Gson's writer settings and the
 * type adapter chosen by the factory. It then wraps the bytes as an application/json request body.
 */
package app.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

/**
 * Writes a value as a UTF-8 JSON request body.
 */
final class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=UTF-8");
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override public RequestBody convert(T value) throws IOException {
        Buffer buffer = new Buffer();
        OutputStreamWriter writer =
                new OutputStreamWriter(buffer.outputStream(), StandardCharsets.UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing flushes the writer's buffered characters into the okio Buffer. Without it the
        // body could be empty or cut short.
        jsonWriter.close();
        // readByteString drains the buffer into an immutable ByteString that backs the body.
        return RequestBody.create(JSON_MEDIA_TYPE, buffer.readByteString());
    }
}
