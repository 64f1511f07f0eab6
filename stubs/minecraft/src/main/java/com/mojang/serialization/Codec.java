// Stand-in for DataFixerUpper's Codec, decoding from JSON only.
package com.mojang.serialization;

import com.google.gson.JsonElement;

@FunctionalInterface
public interface Codec<A> {
    DataResult<A> parse(JsonOps ops, JsonElement input);
}
