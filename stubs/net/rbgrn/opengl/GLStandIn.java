/*
 * Stand-in for the device's OpenGL ES (GL10), which is not here: it draws nothing. It hands out
 * texture names and keeps the calls of the last whole frame, so that a run can be read back.
 */
package net.rbgrn.opengl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class GLStandIn implements InvocationHandler {

    /**
     * One GL call. A draw call (glDrawArrays, glDrawElements) also holds the texture bound, the
     * colour set and the bounds of what it draws: {left, top, right, bottom} of the vertices and of
     * the texture coordinates, as the client arrays held them then.
     */
    public static final class Call {
        public final String name;
        public final Object[] args;
        public int texture;
        public float[] color;
        public float[] bounds;
        public float[] texBounds;

        Call(final String name, final Object[] args) {
            this.name = name;
            this.args = args == null ? new Object[0] : args;
        }
    }

    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, this);
    /** The calls of the last whole frame: since the frame before it, setup and queued tasks included. */
    public volatile List<Call> lastFrame = new ArrayList<>();
    public volatile int frames;

    private List<Call> calls = new ArrayList<>();
    private int nextTexture = 1;
    private int texture;
    private float[] color = {1f, 1f, 1f, 1f};
    private FloatBuffer vertices;
    private FloatBuffer texCoords;

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) {
        final Call call = new Call(method.getName(), args);
        switch (call.name) {
            case "glGenTextures":
                for (int k = 0; k < (Integer) args[0]; k++) {
                    ((int[]) args[1])[(Integer) args[2] + k] = nextTexture++;
                }
                break;
            case "glBindTexture":
                texture = (Integer) args[1];
                break;
            case "glColor4f":
                color = new float[] {(Float) args[0], (Float) args[1], (Float) args[2], (Float) args[3]};
                break;
            case "glVertexPointer":
                vertices = (FloatBuffer) args[3];
                break;
            case "glTexCoordPointer":
                texCoords = (FloatBuffer) args[3];
                break;
            case "glDrawArrays":
                final int[] range = new int[(Integer) args[2]];
                Arrays.setAll(range, k -> (Integer) args[1] + k);
                drawn(call, range);
                break;
            case "glDrawElements":
                final ByteBuffer indices = (ByteBuffer) args[3];
                final int[] picked = new int[(Integer) args[1]];
                Arrays.setAll(picked, k -> indices.get(indices.position() + k) & 0xff);
                drawn(call, picked);
                break;
            default:
        }
        calls.add(call);
        return method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == boolean.class ? (Object) false : null;
    }

    /** Ends a frame: its calls become lastFrame. */
    public void endFrame() {
        lastFrame = calls;
        calls = new ArrayList<>();
        frames++;
    }

    private void drawn(final Call call, final int[] indices) {
        call.texture = texture;
        call.color = color;
        call.bounds = bounds(vertices, indices);
        call.texBounds = bounds(texCoords, indices);
    }

    private static float[] bounds(final FloatBuffer buffer, final int[] indices) {
        final float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (final int index : indices) {
            final float x = buffer.get(2 * index);
            final float y = buffer.get(2 * index + 1);
            b[0] = Math.min(b[0], x);
            b[1] = Math.min(b[1], y);
            b[2] = Math.max(b[2], x);
            b[3] = Math.max(b[3], y);
        }
        return b;
    }
}
