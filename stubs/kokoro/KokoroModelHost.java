/*
 * Stand-in for the Kokoro model host (the real one can't be reached here): an HTTP server on
 * 127.0.0.1 serving, under the paths that KokoroAudioEngine asks for, a tiny ONNX model with
 * Kokoro's interface built in code at start, Kokoro's config.json with its "vocab", and a
 * generated 510 x 256 float32 style pack for any voice id.
 * The model: inputs input_ids int64 [1,N], style float32 [1,256], speed float32 [1]; output
 * waveform float32, 24 kHz: per token a tone of (100 + 15 * id) Hz, amplitude mean(|style|),
 * ceil(1800 / speed) samples.
 * Alone: java stubs/kokoro/KokoroModelHost.java PORT, then -Dkokoro.base.url=http://127.0.0.1:PORT/
 */
package kokoro;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public final class KokoroModelHost {
    static final String SYMBOLS = " abcdefghijklmnopqrstuvwxyzàâäçéèêëîïôöùûüÿœæ0123456789.,;:!?'\"-()";

    public static HttpServer start(int port) throws Exception {
        byte[] model = buildModel();
        StringBuilder vocab = new StringBuilder("{\"vocab\": {");
        for (int i = 0; i < SYMBOLS.length(); i++) {
            char c = SYMBOLS.charAt(i);
            vocab.append(i > 0 ? ", " : "").append('"').append(c == '"' ? "\\\"" : String.valueOf(c)).append("\": ").append(i + 1);
        }
        byte[] config = vocab.append("}}").toString().getBytes(StandardCharsets.UTF_8);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/onnx/model_quantized.onnx")) body = model;
            else if (path.equals("/config.json")) body = config;
            else if (path.startsWith("/voices/") && path.endsWith(".bin")) body = stylePack(path.substring(8, path.length() - 4));
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** 510 rows of 256 float32 little-endian, drawn from a generator seeded by the voice id. */
    static byte[] stylePack(String voiceId) {
        Random random = new Random(voiceId.hashCode());
        ByteBuffer pack = ByteBuffer.allocate(510 * 256 * 4).order(ByteOrder.LITTLE_ENDIAN);
        while (pack.hasRemaining()) pack.putFloat((float) (random.nextGaussian() * 0.3));
        return pack.array();
    }

    /** Minimal protobuf writer: varint and length-delimited fields. */
    static final class Pb {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Pb varint(long v) { while ((v & ~0x7FL) != 0) { out.write((int) ((v & 0x7F) | 0x80)); v >>>= 7; } out.write((int) v); return this; }
        Pb i(int field, long v) { return varint((long) field << 3).varint(v); }
        Pb bytes(int field, byte[] b) { varint((long) field << 3 | 2).varint(b.length); out.write(b, 0, b.length); return this; }
        Pb s(int field, String v) { return bytes(field, v.getBytes(StandardCharsets.UTF_8)); }
        Pb m(int field, Pb msg) { return bytes(field, msg.out.toByteArray()); }
    }

    static final int FLOAT = 1, INT64 = 7;

    // TensorProto: dims=1, data_type=2, name=8, raw_data=9
    static Pb scalar(String name, float v) {
        return new Pb().i(2, FLOAT).s(8, name).bytes(9, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(v).array());
    }
    static Pb longs(String name, long... v) {
        ByteBuffer bb = ByteBuffer.allocate(8 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (long x : v) bb.putLong(x);
        return new Pb().i(1, v.length).i(2, INT64).s(8, name).bytes(9, bb.array());
    }
    // NodeProto: input=1, output=2, op_type=4, attribute=5
    static Pb node(String op, String out, String... in) {
        Pb n = new Pb();
        for (String x : in) n.s(1, x);
        return n.s(2, out).s(4, op);
    }
    // AttributeProto: name=1, i=3, type=20 (INT=2)
    static Pb intAttr(String name, long v) { return new Pb().s(1, name).i(3, v).i(20, 2); }
    // ValueInfoProto{name=1, type=2}; TypeProto{tensor_type=1}; Tensor{elem_type=1, shape=2}; Shape{dim=1}; Dim{dim_value=1, dim_param=2}
    static Pb value(String name, int elemType, Object... dims) {
        Pb shape = new Pb();
        for (Object d : dims) shape.m(1, d instanceof String ? new Pb().s(2, (String) d) : new Pb().i(1, ((Number) d).longValue()));
        return new Pb().s(1, name).m(2, new Pb().m(1, new Pb().i(1, elemType).m(2, shape)));
    }

    static byte[] buildModel() {
        Pb g = new Pb().s(2, "tiny_kokoro"); // GraphProto: node=1, name=2, initializer=5, input=11, output=12
        g.m(1, node("Cast", "ids_f", "input_ids").m(5, intAttr("to", FLOAT)));
        g.m(1, node("Mul", "f1", "ids_f", "c_pitch"));
        g.m(1, node("Add", "freq", "f1", "c_base"));
        g.m(1, node("Reshape", "freq_col", "freq", "c_col"));        // [N,1]
        g.m(1, node("Squeeze", "spd", "speed"));                      // scalar
        g.m(1, node("Div", "n_samples", "c_len", "spd"));              // 1800 / speed
        g.m(1, node("Range", "idx", "c_zero", "n_samples", "c_one"));  // [L]
        g.m(1, node("Mul", "t", "idx", "c_omega"));                    // 2*pi*n/24000
        g.m(1, node("Mul", "phase", "freq_col", "t"));                 // [N,L]
        g.m(1, node("Sin", "tone", "phase"));
        g.m(1, node("Abs", "style_abs", "style"));
        g.m(1, node("ReduceMean", "amp", "style_abs").m(5, intAttr("keepdims", 0)));
        g.m(1, node("Mul", "y", "tone", "amp"));
        g.m(1, node("Reshape", "waveform", "y", "c_flat"));           // [N*L]
        g.m(5, scalar("c_pitch", 15f)).m(5, scalar("c_base", 100f)).m(5, scalar("c_len", 1800f))
         .m(5, scalar("c_zero", 0f)).m(5, scalar("c_one", 1f)).m(5, scalar("c_omega", (float) (2 * Math.PI / 24000)))
         .m(5, longs("c_col", -1, 1)).m(5, longs("c_flat", -1));
        g.m(11, value("input_ids", INT64, 1, "N")).m(11, value("style", FLOAT, 1, 256)).m(11, value("speed", FLOAT, 1));
        g.m(12, value("waveform", FLOAT, "M"));
        // ModelProto: ir_version=1, producer_name=2, graph=7, opset_import=8 {domain=1, version=2}
        return new Pb().i(1, 8).s(2, "kokoro-model-host").m(7, g).m(8, new Pb().s(1, "").i(2, 17)).out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Kokoro model host on http://127.0.0.1:" + port + "/");
    }
}
