// create_shadowmap_fs: writes the light-space depth packed into rgba (read back by drawmesh_fs).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D s_texture;
uniform sampler2D s_texture2;
uniform sampler2D s_texture3;
uniform sampler2D s_texture4;

varying vec4 v_depthPos;
varying vec2 v_uv;
varying float v_texIndex;

void main() {
    if (eff_AlphaTest == 1) {
        float a;
        if (eff_MultTex == 1 && v_texIndex > 0.5) {
            if (v_texIndex < 1.5) a = texture2D(s_texture2, v_uv).a;
            else if (v_texIndex < 2.5) a = texture2D(s_texture3, v_uv).a;
            else a = texture2D(s_texture4, v_uv).a;
        } else {
            a = texture2D(s_texture, v_uv).a;
        }
        if (a < 0.5) discard;
    }
    float d = v_depthPos.z / v_depthPos.w * 0.5 + 0.5;
    vec4 e = fract(d * vec4(1.0, 255.0, 65025.0, 16581375.0));
    gl_FragColor = e - e.yzww * vec4(1.0 / 255.0, 1.0 / 255.0, 1.0 / 255.0, 0.0);
}
