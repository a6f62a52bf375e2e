// Stand-in for the app's API server, which can't be had here: it knows the bearers that the
// sign-in stand-in issued, and answers 401 to any other.
package app.life.stubs

import org.json.JSONObject

object ApiServerStub {
    fun handle(exchange: StubServer.Exchange) {
        if (!IdentityProviderStub.issued(exchange.bearer)) return exchange.send(401)
        when {
            exchange.method == "GET" && exchange.path == "/api/me" -> exchange.json(200, JSONObject()
                .put("tenant_id", IdentityProviderStub.tenant.toString())
                .put("user_id", IdentityProviderStub.user.toString()).put("role", "member"))
            else -> exchange.send(404)
        }
    }
}
