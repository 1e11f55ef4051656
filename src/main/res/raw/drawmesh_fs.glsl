// drawmesh_fs: fragment shader for drawmesh_vs and drawmesh_skin_vs. The caller puts "const int eff_...;" in front.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D s_texture;
uniform sampler2D s_texture2;
uniform sampler2D s_texture3;
uniform sampler2D s_texture4;
uniform sampler2D texReflect;
uniform samplerCube texCube;
uniform sampler2D uShadowTexture;
uniform vec4 bright;        // rgb: brightness x mesh colour, a: alpha
uniform vec4 vSunDir1;      // direction towards the sun
uniform vec3 vEye1;
uniform float vReflectRate;  // weight of the reflection
uniform float vReflectRate0; // weight of the own colour
uniform float specular;
uniform float spec_pow;
uniform vec4 lightPos[8];   // xyz position, w reach
uniform vec4 lightColor[8]; // rgb colour, a intensity
uniform float fk_lightback; // share of a point light that reaches faces turned away
uniform float shadowweight;
uniform float shadowbias;
uniform vec2 uvPixel;       // one shadow map texel

varying vec2 v_uv;
varying vec2 v_uvrefl;
varying vec4 v_color;
varying vec3 v_normal;
varying vec3 v_pos;
varying float v_texIndex;
varying vec4 v_shadowPos;

// depth packed into rgba by create_shadowmap_fs
float shadowDepth(vec2 p) {
    return dot(texture2D(uShadowTexture, p), vec4(1.0, 1.0 / 255.0, 1.0 / 65025.0, 1.0 / 16581375.0));
}

void main() {
    vec4 tex;
    if (eff_MultTex == 1 && v_texIndex > 0.5) {
        if (v_texIndex < 1.5) tex = texture2D(s_texture2, v_uv);
        else if (v_texIndex < 2.5) tex = texture2D(s_texture3, v_uv);
        else tex = texture2D(s_texture4, v_uv);
    } else {
        tex = texture2D(s_texture, v_uv);
    }
    vec4 col = tex * v_color;
    if (eff_AlphaTest == 1 && col.a < 0.5) discard;

    vec3 n = normalize(v_normal);
    vec3 light = bright.rgb;
    if (eff_SunLight == 1) {
        light *= 0.5 + 0.5 * max(dot(n, normalize(vSunDir1.xyz)), 0.0);
    }
    if (eff_MultLightPos == 1) {
        vec3 sum = vec3(0.0);
        for (int i = 0; i < 8; i++) {
            vec3 d = lightPos[i].xyz - v_pos;
            float reach = lightPos[i].w;
            if (reach <= 0.0) continue;
            float k = dot(n, normalize(d));
            if (k < 0.0) k = -k * fk_lightback;
            sum += lightColor[i].rgb * lightColor[i].a * k * clamp(1.0 - length(d) / reach, 0.0, 1.0);
        }
        light *= sum;
    }
    col.rgb *= light;

    vec3 view = normalize(vEye1 - v_pos);
    if (eff_Specular == 1) {
        vec3 h = normalize(normalize(vSunDir1.xyz) + view);
        col.rgb += vec3(specular * pow(max(dot(n, h), 0.0), spec_pow)) * bright.rgb;
    }
    if (eff_CubeReflect == 1) {
        vec3 r = textureCube(texCube, reflect(-view, n)).rgb;
        col.rgb = col.rgb * vReflectRate0 + r * vReflectRate;
    } else if (eff_StdReflect == 1) {
        vec3 r = texture2D(texReflect, v_uvrefl).rgb;
        col.rgb = col.rgb * vReflectRate0 + r * vReflectRate;
    }

    if (eff_ShadowMap == 1) {
        vec3 s = v_shadowPos.xyz / v_shadowPos.w * 0.5 + 0.5;
        float shade = 0.0;
        if (eff_ShadowPcf == 1) {
            for (int y = -1; y <= 1; y++)
                for (int x = -1; x <= 1; x++)
                    shade += s.z - shadowbias > shadowDepth(s.xy + vec2(float(x), float(y)) * uvPixel) ? 1.0 / 9.0 : 0.0;
        } else {
            shade = s.z - shadowbias > shadowDepth(s.xy) ? 1.0 : 0.0;
        }
        col.rgb *= 1.0 - shadowweight * shade;
    }

    col.a *= bright.a;
    gl_FragColor = col;
}
