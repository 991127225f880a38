package ru.pelvanex.cam.app.data.service;

/*
GET  /organizations                       # список всех организаций
GET  /organizations/:id/buildings         # список всех домов данной организации

GET  /cameras/public                      # список всех публичных камер

GET  /streams/:cam_id/:online_app/:online_ip/:quality                       #получить rtmp url камеры

=== Для организаций ===
GET  /org_user/cameras/:user_id             # список камер для организации (id аутентифицированного пользователя)
GET  /org_user/archives/get_dates/:org_camera_id/:ip                   # список доступных дат по камере
GET  /org_user/archives/get_urls/:org_camera_id/:ip/:full_time         # список ссылок(RTSP, HTTP, M3U8) архива по камере
POST /auth/org_user/send_authcode         # отправить проверочный код по смс
POST /auth/org_user/login                 # залогиниться в API
GET  /auth/org_user/check/:user_id/:token # проверить введеный код

=== Для зарег юзеров ===
POST /auth/user/login                     # залогиниться в API
GET  /user/cameras/:user_id               # список камер для юзера
GET  /user/archives/get_dates/:camera_id/:ip
GET  /user/archives/get_urls/:camera_id/:ip/:full_time
*/

abstract class MobileApiService {
    /**
     * This must end with "/". Retrofit resolves the relative paths in ApiService.Api against it,
     * and without the slash the final "mobile" segment would be replaced. The system property
     * camviewer.api_endpoint points the app at another server.
     */
    protected final static String API_ENDPOINT =
            System.getProperty("camviewer.api_endpoint", "https://cam.example/api/v1/mobile/");
}
