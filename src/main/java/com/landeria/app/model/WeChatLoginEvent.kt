package com.landeria.app.model

/**
 * 微信验证成功后的通知消息
 * @param user 微信登录成功后的用户信息
 */
data class WeChatLoginEvent(
    val user: OSUser?
) {

}
