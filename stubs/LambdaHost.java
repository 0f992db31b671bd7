// Stand-in for the AWS Lambda managed runtime, for local runs and tests; not part of the product.
// It does the host's part only: reads an event JSON file, deserializes it for the handler's input type with
// aws-lambda-java-serialization (as the managed runtime does: LambdaEventSerializers for event types such as
// S3Event, JacksonFactory for POJOs), calls handleRequest(input, null) and prints the result as JSON; an error
// is printed as Lambda reports it ({"errorMessage", "errorType"}) with exit code 1.
// Usage: java -cp <deployment jar>:<aws-lambda-java-serialization jar> stubs/LambdaHost.java <handler class> <event.json>
package stubs;

import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.serialization.PojoSerializer;
import com.amazonaws.services.lambda.runtime.serialization.events.LambdaEventSerializers;
import com.amazonaws.services.lambda.runtime.serialization.factories.JacksonFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class LambdaHost {

    public static void main(String[] args) throws Exception {
        try (InputStream event = Files.newInputStream(Path.of(args[1]))) {
            System.out.println(invoke(args[0], event));
        } catch (Throwable e) {
            Map<String, String> error = new LinkedHashMap<>();
            error.put("errorMessage", e.getMessage());
            error.put("errorType", e.getClass().getName());
            JacksonFactory.getInstance().getSerializer(Map.class).toJson(error, System.out);
            System.out.println();
            System.exit(1);
        }
    }

    /**
     * Deserializes the event for the handler's input type, calls the handler and returns its result as JSON.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String invoke(String handlerClassName, InputStream event) throws Exception {
        ClassLoader loader = LambdaHost.class.getClassLoader();
        Class<?> handlerClass = Class.forName(handlerClassName, true, loader);
        RequestHandler handler = (RequestHandler) handlerClass.getDeclaredConstructor().newInstance();
        Type[] types = Arrays.stream(handlerClass.getGenericInterfaces())
            .filter(t -> t instanceof ParameterizedType p && p.getRawType() == RequestHandler.class)
            .map(t -> ((ParameterizedType) t).getActualTypeArguments()).findFirst().orElseThrow();
        Class inputType = (Class) types[0];
        PojoSerializer<?> inputSerializer = LambdaEventSerializers.isLambdaSupportedEvent(inputType.getName())
            ? LambdaEventSerializers.serializerFor(inputType, loader)
            : JacksonFactory.getInstance().getSerializer(inputType);

        Object result = handler.handleRequest(inputSerializer.fromJson(event), null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JacksonFactory.getInstance().getSerializer(types[1]).toJson(result, out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
