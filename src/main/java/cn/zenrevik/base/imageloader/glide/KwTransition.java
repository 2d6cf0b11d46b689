package cn.zenrevik.base.imageloader.glide;

/**
 * 封装Glide的Transition，作为KwTarget.onResourceReady的第二个参数
 */
public interface KwTransition<R> {
}
