package com.example.contafacil

import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal class AppWebViewClient(
    private val context: Context,
    private val lastRequestedUrl: MutableState<String>,
    private val showingOfflineFallback: MutableState<Boolean>,
    private val lastGoodUrl: MutableState<String>,
    private val hasRealPageLoaded: MutableState<Boolean>,
    private val attemptedCacheFallback: MutableState<Boolean>,
    private val lastOfflineRetryUrl: MutableState<String>,
    private val mainHandler: Handler,
    private val pageUrl: String
) : WebViewClient() {


    private fun handleSchemesAndPdf(urlStr: String): Boolean {
        // Trimmed so leading spaces do not defeat the prefix checks below.
        val u = urlStr.trim()

        // intent://
        if (u.startsWith("intent://", ignoreCase = true)) {
            // Whatever tryHandleIntentScheme returns decides whether the WebView skips the load.
            return tryHandleIntentScheme(context, u)
        }

        // schemes comuns (WhatsApp, mailto, tel, etc.)
        if (u.startsWith("tel:", true) || u.startsWith("mailto:", true) || u.startsWith("sms:", true) ||
            u.startsWith("whatsapp:", true) || u.startsWith("tg:", true) || u.startsWith("market:", true)
        ) {
            openExternal(context, Uri.parse(u))
            return true
        }

        // PDF reconhecido pela URL
        if (isPdfUrl(u)) {
            openPdfWithDedicatedApps(context, Uri.parse(u))
            return true
        }

        return false
    }

    /**
     * Returning true cancels the WebView load, and the URL is handed to another app. The URL is
     * recorded first, so even handed-off links become lastRequestedUrl.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        lastRequestedUrl.value = url
        return handleSchemesAndPdf(url)
    }

    /**
     * Older overload taking a String; it applies the same handling as the request-based one.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, urlStr: String): Boolean {
        lastRequestedUrl.value = urlStr
        return handleSchemesAndPdf(urlStr)
    }

    /**
     * Any exception thrown here becomes null, and the WebView then loads the request itself. The
     * return inside runCatching leaves the whole method because the lambda is inlined. A response
     * with a PDF mime type is opened outside and replaced by an empty text/plain body.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return runCatching {
            val response = super.shouldInterceptRequest(view, request)

            val mime = response?.mimeType?.lowercase()
            if (mime == "application/pdf") {
                // abrir o PDF fora do WebView
                openPdfWithDedicatedApps(context, request.url)
                // Retorna uma resposta vazia para cancelar o carregamento no WebView (evita download/abertura dentro do app)
                return WebResourceResponse("text/plain", "utf-8", null)
            }
            response
        }.getOrNull()
    }

    /**
     * While the offline page is showing, the next finished load only clears that flag and does not
     * count as a good page. Blank and about:blank URLs never change state. The scripts injected
     * below run after every finish. The viewport and POST hooks guard with window flags so they
     * attach once per document. --app-vh is 1% of the visible height, so 640px gives 6.4px.
     */
    override fun onPageFinished(view: WebView?, finishedUrl: String?) {
        // Marca que já existe uma página real carregada apenas quando a URL
        // não está vazia nem é about:blank.
        if (!finishedUrl.isNullOrBlank() && finishedUrl != "about:blank") {
            if (showingOfflineFallback.value) {
                // Estava a mostrar a página offline: apenas limpa o indicador.
                showingOfflineFallback.value = false
            } else {
                // A good page resets both retry markers, so the next network failure gets a fresh
                // cache fallback and a fresh per-URL retry.
                lastGoodUrl.value = finishedUrl
                hasRealPageLoaded.value = true
                // Já temos uma página boa, mantemos presunção de cache para
                // permitir tentativas seguintes se houver novo erro de rede.
                attemptedCacheFallback.value = false
                // Também podemos reiniciar o controle de recursos offline.
                lastOfflineRetryUrl.value = ""

                // Atualiza o estado de login com base em redirecionamentos
                // conhecidos (login/dashboard).
                when {
                    // Case-sensitive prefix match; any other URL leaves the login state unchanged.
                    finishedUrl.startsWith("https://portal.example/login", ignoreCase = false) ->
                        setLoggedIn(context, false)
                    finishedUrl.startsWith("https://portal.example/dashboard", ignoreCase = false) ->
                        setLoggedIn(context, true)
                }
            }
        }

        // 1) Ajusta a altura do viewport (redimensionamento/rotação)
        view?.evaluateJavascript(
            """
            (function() {
              try {
                if (!window.__cfViewportFixInstalled) {
                  window.__cfViewportFixInstalled = true;

                  var fixViewportHeight = function() {
                    var vv = window.visualViewport;
                    var visibleH = (vv && vv.height) ? vv.height : window.innerHeight;
                    var h = visibleH + 'px';
                    document.documentElement.style.setProperty('--app-vh', (visibleH * 0.01) + 'px');
                    document.documentElement.style.minHeight = h;
                    if (document.body) document.body.style.minHeight = h;
                  };

                  window.addEventListener('resize', fixViewportHeight);
                  window.addEventListener('orientationchange', function() {
                    setTimeout(fixViewportHeight, 250);
                  });

                  if (window.visualViewport) {
                    window.visualViewport.addEventListener('resize', fixViewportHeight);
                    window.visualViewport.addEventListener('scroll', fixViewportHeight);
                  }

                  window.__cfFixViewportHeight = fixViewportHeight;
                }

                window.__cfFixViewportHeight && window.__cfFixViewportHeight();
              } catch(e) {}
            })();
            """.trimIndent(),
            null
        )

        // 2) Scroll ao focar inputs (teclado/IME)
        view?.evaluateJavascript(
            """
            (function() {
              try {
                var els = document.querySelectorAll('input, textarea, select');
                els.forEach(function(el) {
                  el.addEventListener('focus', function() {
                    setTimeout(function() {
                      try { el.scrollIntoView({behavior:'smooth', block:'center'}); }
                      catch(e) { el.scrollIntoView(true); }
                    }, 300);
                  });
                });
              } catch(e) {}
            })();
            """.trimIndent(),
            null
        )
        // 3) Guarda o último formulário POST enviado em sessionStorage
        view?.evaluateJavascript(
            """
            (function() {
              try {
                if (window.__cfPostCaptureInstalled) return;
                window.__cfPostCaptureInstalled = true;

                function serializeForm(form){
                  try {
                    var fd = new FormData(form);
                    var params = new URLSearchParams();
                    fd.forEach(function(v,k){
                      if (v && typeof v === 'object') return; // ignora File/Blob
                      params.append(k, v == null ? '' : String(v));
                    });
                    return params.toString();
                  } catch(e){ return null; }
                }

                document.addEventListener('submit', function(ev){
                  var form = ev.target;
                  if (!form || !form.action) return;

                  var method = (form.method || 'GET').toUpperCase();
                  if (method !== 'POST') return;

                  var enc = (form.enctype || '').toLowerCase();
                  var body = serializeForm(form);

                  var payload = {
                    action: form.action,
                    method: method,
                    enctype: enc,
                    body: body,
                    returnTo: location.href
                  };

                  sessionStorage.setItem('__cf_last_post', JSON.stringify(payload));
                }, true);
              } catch(e) {}
            })();
            """.trimIndent(),
            null
        )


    }

    /**
     * Trata falhas de navegação quando ainda não existe uma página útil carregada.
     *
     * Comportamento:
     *  - Primeiro erro: tenta carregar a página principal (dashboard/login).
     *  - Segundo erro consecutivo: mostra a página offline (offlineHtml).
     */
    private fun handleOfflineNavigationFailure(view: WebView, request: WebResourceRequest) {
        view.stopLoading()

        // Só tentamos uma vez o “fallback por cache” para não criar loop.
        if (!attemptedCacheFallback.value) {
            // Set before the reload is posted, so if that load also fails, the next error shows
            // the offline page instead of looping.
            attemptedCacheFallback.value = true

            val target = if (hasActiveSession(context)) {
                "https://portal.example/dashboard"
            } else {
                "https://portal.example/login"
            }

            // Memoriza último URL pedido/tentado.
            lastRequestedUrl.value = target

            // Posted to the handler so the load starts after this error callback has returned.
            mainHandler.post {
                view.loadUrl(target)
            }
            return
        }

        // Já tentámos a página principal → mostrar a página offline.
        showingOfflineFallback.value = true

        // The URL shown on the offline page. It falls back to the last requested URL, then
        // pageUrl, when the request has none.
        val attemptedUrl = request.url?.toString().orEmpty().ifBlank {
            if (lastRequestedUrl.value.isNotBlank()) lastRequestedUrl.value else pageUrl
        }

        // Relative links on the offline page resolve against the last good page, or pageUrl if
        // none has loaded.
        val baseUrl = if (lastGoodUrl.value.isNotBlank()) lastGoodUrl.value else pageUrl

        mainHandler.post {
            view.loadDataWithBaseURL(baseUrl, offlineHtml(attemptedUrl), "text/html", "utf-8", null)
        }
    }

    /**
     * Trata falhas quando já **existe** uma página boa carregada.
     *
     *  - POST para /login sem rede: faz stopLoading() e mostra um Toast
     *    explicando que é preciso ligação para iniciar sessão.
     *  - Fora disso: tenta recarregar 1x a URL que falhou; se voltar a falhar,
     *    stopLoading() + Toast e fica na página atual (sem trocar a tela).
     */
    private fun handleOfflineNavigationOnGoodPage(view: WebView, request: WebResourceRequest) {
        val failedUrl = request.url?.toString().orEmpty()
        val method = request.method
        val failedPath = request.url?.path

        // Only the exact path /login matches. The path excludes the query, so /login?x=1 matches,
        // but /login/ does not.
        val isLoginRootPost = method.equals("POST", ignoreCase = true) && (failedPath == "/login")

        // Login precisa de rede.
        if (isLoginRootPost) {
            view.stopLoading()
            mainHandler.post {
                Toast.makeText(
                    context,
                    "Sem internet — é preciso ligação para iniciar sessão.",
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        // Evita loop infinito: tenta 1x recarregar a URL que falhou.
        if (failedUrl.isNotBlank() && failedUrl != lastOfflineRetryUrl.value) {
            lastOfflineRetryUrl.value = failedUrl
            mainHandler.post {
                view.loadUrl(failedUrl)
            }
            return
        }

        // Se voltar a falhar: parar carga e manter a página atual.
        view.stopLoading()
        mainHandler.post {
            Toast.makeText(
                context,
                "Sem conexão — continuas na página actual.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Errors for subresources such as images or scripts are ignored; only main-frame failures
        // switch pages.
        if (!request.isForMainFrame) return

        // Without a real page yet, failures lead to the main page or the offline page. After one
        // has loaded, the current page is kept.
        if (!hasRealPageLoaded.value) {
            handleOfflineNavigationFailure(view, request)
        } else {
            handleOfflineNavigationOnGoodPage(view, request)
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        // Tratar erros 50x (ou qualquer erro sem internet) no main frame.
        if (!request.isForMainFrame) return
        // With internet, only 5xx statuses are handled; without internet, any HTTP error is. For
        // example, 404 online is ignored, while 503 online or 404 offline goes to the offline
        // handlers.
        if (hasInternet(context) && errorResponse.statusCode < 500) return

        if (!hasRealPageLoaded.value) {
            handleOfflineNavigationFailure(view, request)
        } else {
            handleOfflineNavigationOnGoodPage(view, request)
        }
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError
    ) {
        // Every certificate error cancels the load; none is ever allowed to proceed.
        handler.cancel()
    }
}
