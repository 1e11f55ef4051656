// drawmesh_vs: McvMesh vertex shader. The caller puts "const int eff_...=0|1;" (eff_Colors 0|1|2) in front.
uniform mat4 matMVP;
uniform mat4 matWorld;
uniform vec4 vSunDir;      // w carries the caller's alpha
uniform vec3 vEye;
uniform vec4 suv;          // uv window: left, top, width, height
uniform vec4 suv_refl;
uniform vec2 duv;          // uv scroll
uniform vec4 colors[4];
uniform float blendweight;
uniform vec2 fk_screensize; // 2/width, 2/height of the screen plane
uniform mat4 uShadowProjMatrix;

attribute vec3 vPosition;
attribute vec3 vPosition2;
attribute vec2 uv;
attribute vec3 normal;
attribute vec3 normal2;
attribute vec3 vColor;
attribute float texIndex;

varying vec2 v_uv;
varying vec2 v_uvrefl;
varying vec4 v_color;
varying vec3 v_normal;
varying vec3 v_pos;
varying float v_texIndex;
varying vec4 v_shadowPos;

void main() {
    vec3 pos = vPosition;
    vec3 nrm = normal;
    if (eff_BlendMesh == 1) {
        pos = mix(vPosition, vPosition2, blendweight);
        nrm = mix(normal, normal2, blendweight);
    }
    vec4 wpos = matWorld * vec4(pos, 1.0);
    v_pos = wpos.xyz;
    v_normal = normalize((matWorld * vec4(nrm, 0.0)).xyz);
    v_uv = suv.xy + (uv + duv) * suv.zw;
    v_texIndex = texIndex;

    // eff_Colors 0: vertex colour; 1: colors[] by colour group (0 = no group, taken as 1); 2: by material
    int ci = int(texIndex + 0.5);
    if (eff_Colors == 1 && ci == 0) ci = 1;
    v_color = eff_Colors == 0 ? vec4(vColor, 1.0) : colors[ci];
    v_color.a *= vSunDir.w;

    if (eff_StdReflect == 1) {
        vec3 r = reflect(normalize(v_pos - vEye), v_normal);
        v_uvrefl = suv_refl.xy + (r.xy * vec2(0.5, -0.5) + 0.5) * suv_refl.zw;
    }
    if (eff_ShadowMap == 1) {
        v_shadowPos = uShadowProjMatrix * vec4(pos, 1.0);
    }

    gl_Position = matMVP * vec4(pos, 1.0);
    if (eff_CastPlane == 1) {
        // world coordinates are pixels on the screen plane, its centre at 0
        gl_Position = vec4(wpos.xy * fk_screensize * gl_Position.w, gl_Position.z, gl_Position.w);
    }
}
