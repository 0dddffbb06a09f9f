package com.zenrimex.zmf;

/**
 * A layer's effect chain and its parameters: name[i] and value[i] are the i-th of argc pairs.
 */
class EffectParam {
    EffectFx[] effect;
    Object[] objects;
    int argc;
    String[] name;
    float[] value;
}
