/*
 * Produces, as Java strings, the CSS and JavaScript that the Android app puts into its workspace
 * pages. script() is a bootstrap snippet that links the stylesheet at CSS_PATH and, on pages with
 * a #team element, loads the module at JS_PATH. css() and module() return the stylesheet rules and
 * the team-page module text. No state is held; every method builds its string from constants.
 */
package ru.fenteren.android;

import org.json.JSONObject;

final class WorkspacePresentation {
    static final String CSS_PATH = "/_native/android08/presentation.css";
    static final String JS_PATH = "/_native/android08/team.mjs";

    private WorkspacePresentation() {
    }

    /**
     * Every rule is scoped with body:has(#team), so it has no effect on pages without a #team
     * element. It sets 48px minimum button height and 16px form-field text.
     */
    static String css() {
        return "body:has(#team) button,body:has(#team) .button{min-height:48px}"
                + "body:has(#team) input,body:has(#team) select,body:has(#team) textarea{font-size:16px}";
    }

    // Injects the stylesheet once, and the team module only on pages with a #team element.
    static String script() {
        // The fixed element ids make the snippet idempotent: running it again adds no second link
        // or script. JSONObject.quote turns each path into a quoted, escaped JS string literal.
        return "(()=>{if(!document.getElementById('native-workspace-style')){const s=document.createElement('link');"
                + "s.id='native-workspace-style';s.rel='stylesheet';s.href=" + JSONObject.quote(CSS_PATH)
                + ";document.head.appendChild(s)}if(document.getElementById('team')&&!document.getElementById('native-team-module')){"
                + "const s=document.createElement('script');s.id='native-team-module';s.type='module';s.src="
                + JSONObject.quote(JS_PATH) + ";document.head.appendChild(s)}})()";
    }

    // Warns about unsaved forms and routes team PDF/export links through the native download.
    static String module() {
        // window.__nativeTeamGuard stops a second run from adding duplicate listeners. Submitted
        // forms, and those the MutationObserver sees leave the DOM, are dropped, so neither triggers
        // the unload warning. The click listener registers in the capture phase. The regex accepts
        // only same-origin /api/team/{id}/projects/{id}/pdf or /api/team/{id}/export. For example,
        // /api/team/abc/export is saved as team-data.json. The nativeBusy flag ignores repeat
        // clicks until the fetch settles.
        return "import {initializeNativeWorkspace,nativeDownload} from '/native-app.mjs';\n"
                + "(()=>{\n"
                + "if(!document.getElementById('team')||window.__nativeTeamGuard)return;\n"
                + "window.__nativeTeamGuard=true;\n"
                + "const dirty=new Set(),root=document.getElementById('team');\n"
                + "document.addEventListener('input',e=>{const form=e.target.closest('form');if(form)dirty.add(form)});\n"
                + "document.addEventListener('submit',e=>dirty.delete(e.target));\n"
                + "new MutationObserver(()=>{for(const form of dirty)if(!form.isConnected)dirty.delete(form)}).observe(root,{childList:true,subtree:true});\n"
                + "window.addEventListener('beforeunload',e=>{if(dirty.size){e.preventDefault();e.returnValue=''}});\n"
                + "initializeNativeWorkspace(path=>location.assign(path));\n"
                + "const failed=()=>{const status=document.getElementById('status');if(status){status.className='error';status.textContent='Не удалось передать документ. Проверьте подключение и повторите выгрузку.'}};\n"
                + "document.addEventListener('click',async e=>{\n"
                + "  const a=e.target.closest('a[href]');if(!a)return;\n"
                + "  const u=new URL(a.href,location.href);\n"
                + "  if(u.origin!==location.origin||!/^\\/api\\/team\\/[^/]+\\/(?:projects\\/[^/]+\\/pdf|export)$/.test(u.pathname))return;\n"
                + "  e.preventDefault();if(a.dataset.nativeBusy)return;a.dataset.nativeBusy='1';a.setAttribute('aria-busy','true');\n"
                + "  try{const response=await fetch(u.href,{credentials:'same-origin'});if(!response.ok)throw Error('Download failed');const blob=await response.blob();await nativeDownload(blob,u.pathname.endsWith('/pdf')?'team-work.pdf':'team-data.json')}\n"
                + "  catch(error){failed()}finally{delete a.dataset.nativeBusy;a.removeAttribute('aria-busy')}\n"
                + "},true);\n"
                + "})()\n";
    }
}
