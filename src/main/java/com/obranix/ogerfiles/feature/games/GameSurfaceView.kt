package com.obranix.ogerfiles.feature.games

import android.content.Context
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import com.obranix.ogerfiles.core.native_.NativeHost
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** GLSurfaceView that draws the native core's frames. */
class GameSurfaceView(context: Context) : GLSurfaceView(context) {

    /**
     * Created with the view; its GL state is rebuilt in onSurfaceCreated whenever a new EGL
     * context is made.
     */
    private val renderer = GameRenderer()

    init {
        // The shaders declare #version 300 es, which needs an OpenGL ES 3 context.
        setEGLContextClientVersion(3)
        setRenderer(renderer)
        // Nothing is drawn until drawLatest calls requestRender.
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    /** Output aspect ratio the core declared for the loaded game
     *  (width/height). Falls back to 4:3 when the value isn't positive. */
    fun setAspect(widthOverHeight: Float) {
        renderer.aspect = if (widthOverHeight > 0f) widthOverHeight else 4f / 3f
    }

    /**
     * Safe to call from any thread; the draw happens later on the GL thread.
     */
    fun drawLatest() = requestRender()

    /** Uploads the core's RGBA8888 output to a GL texture and draws it
     *  as one fullscreen triangle strip, aspect-preserving letterboxed
     *  to the output's declared aspect ratio. */
    private class GameRenderer : Renderer {
        // Sized for the largest frame accepted: 2048 × 2048 × 4 bytes = 16,777,216 bytes.
        private val pixels: ByteBuffer =
            ByteBuffer.allocateDirect(2048 * 2048 * 4).order(ByteOrder.nativeOrder())
        private var texture = 0
        private var program = 0
        private var vbo = 0
        private var texW = 0
        private var texH = 0
        private var viewW = 1
        private var viewH = 1

        /** Output aspect ratio (width/height); 4:3 until a game declares one. */
        @Volatile var aspect: Float = 4f / 3f

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            GLES30.glClearColor(0f, 0f, 0f, 1f)

            val tex = IntArray(1)
            GLES30.glGenTextures(1, tex, 0)
            texture = tex[0]
            // A new context's texture has no storage yet, so the next frame allocates it.
            texW = 0
            texH = 0
            // Linear filtering smooths scaling to the viewport, and edge clamping keeps the
            // borders from sampling the opposite side.
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR
            )
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR
            )
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE
            )
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE
            )

            program = link(VERT, FRAG)

            val buf = IntArray(1)
            GLES30.glGenBuffers(1, buf, 0)
            vbo = buf[0]
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            // A floor of 1 keeps the aspect division in onDrawFrame from dividing by zero.
            viewW = width.coerceAtLeast(1)
            viewH = height.coerceAtLeast(1)
        }

        override fun onDrawFrame(gl: GL10?) {
            val packed = NativeHost.nativeCopyFrame(pixels)
            if (packed != 0) {
                // Width is in the low 16 bits and height in the next 16; for example, 0x00F00140
                // gives 320 × 240. Zero means no new frame.
                val w = packed and 0xFFFF
                val h = (packed ushr 16) and 0xFFFF
                // Sanity-check the packed size before touching the GL
                // driver.
                if (w in 1..2048 && h in 1..2048) {
                    // GL reads the pixels from the buffer's current position.
                    pixels.position(0)
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
                    // A frame of the same size reuses the existing texture storage. A new size
                    // reallocates it and records the dimensions.
                    if (w == texW && h == texH) {
                        GLES30.glTexSubImage2D(
                            GLES30.GL_TEXTURE_2D, 0, 0, 0, w, h,
                            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels
                        )
                    } else {
                        GLES30.glTexImage2D(
                            GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, w, h, 0,
                            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels
                        )
                        texW = w
                        texH = h
                    }
                }
            }

            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
            // texW stays 0 until the first valid frame, so the view only shows the black clear
            // colour.
            if (texW == 0) return // no frame loaded yet

            // Letterbox the declared aspect ratio into the view.
            val viewAspect = viewW.toFloat() / viewH
            val vpW: Int
            val vpH: Int
            // Example: in a 1920 × 1080 view with a 4:3 aspect, the viewport is 1440 × 1080,
            // offset 240 pixels from the left.
            if (viewAspect > aspect) {
                vpH = viewH
                vpW = (viewH * aspect).toInt()
            } else {
                vpW = viewW
                vpH = (viewW / aspect).toInt()
            }
            GLES30.glViewport((viewW - vpW) / 2, (viewH - vpH) / 2, vpW, vpH)

            GLES30.glUseProgram(program)
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
            // 16 floats × 4 bytes = 64 bytes, uploaded again on every frame.
            GLES30.glBufferData(
                GLES30.GL_ARRAY_BUFFER, QUAD.capacity() * 4, QUAD, GLES30.GL_STREAM_DRAW
            )
            // Attribute 0 matches layout(location = 0) in VERT.
            GLES30.glEnableVertexAttribArray(0)
            // Interleaved x,y,u,v — stride 4 floats = 16 bytes.
            GLES30.glVertexAttribPointer(0, 4, GLES30.GL_FLOAT, false, 4 * 4, 0)
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        }

        companion object {
            private const val VERT = """
                #version 300 es
                layout(location = 0) in vec4 aPos;
                out vec2 vUv;
                void main() { gl_Position = vec4(aPos.xy, 0.0, 1.0); vUv = aPos.zw; }
            """

            private const val FRAG = """
                #version 300 es
                precision mediump float;
                uniform sampler2D uTex;
                in vec2 vUv;
                out vec4 o;
                void main() { o = texture(uTex, vUv); }
            """

            // Per-vertex: x, y (NDC position), u, v (texture coord) for a
            // strip covering the whole clip space; v runs top to bottom so
            // the frame's first row is drawn at the top.
            private val QUAD: FloatBuffer = ByteBuffer.allocateDirect(4 * 4 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .apply {
                    put(
                        floatArrayOf(
                            -1f, -1f, 0f, 1f,
                            1f, -1f, 1f, 1f,
                            -1f, 1f, 0f, 0f,
                            1f, 1f, 1f, 0f,
                        )
                    )
                    position(0)
                }

            private fun link(vert: String, frag: String): Int {
                fun shader(type: Int, source: String): Int {
                    val s = GLES30.glCreateShader(type)
                    // trimIndent removes the blank first line and the indentation, so #version is
                    // the first line, as GLSL ES requires.
                    GLES30.glShaderSource(s, source.trimIndent())
                    GLES30.glCompileShader(s)
                    return s
                }

                val prog = GLES30.glCreateProgram()
                GLES30.glAttachShader(prog, shader(GLES30.GL_VERTEX_SHADER, vert))
                GLES30.glAttachShader(prog, shader(GLES30.GL_FRAGMENT_SHADER, frag))
                GLES30.glLinkProgram(prog)
                return prog
            }
        }
    }
}
