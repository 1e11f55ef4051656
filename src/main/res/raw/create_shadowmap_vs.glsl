// create_shadowmap_vs: depth pass from the light. The caller puts "const int eff_MultTex/eff_AlphaTest/eff_BlendMesh=0|1;" in front.
uniform mat4 matMVP;        // light projection x light view x world
uniform vec4 suv;           // uv window: left, top, width, height

attribute vec3 vPosition;
attribute vec2 uv;
attribute float texIndex;

varying vec4 v_depthPos;
varying vec2 v_uv;
varying float v_texIndex;

void main() {
    gl_Position = matMVP * vec4(vPosition, 1.0);
    v_depthPos = gl_Position;
    if (eff_AlphaTest == 1) {
        v_uv = suv.xy + uv * suv.zw;
        v_texIndex = texIndex;
    }
}
