<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// update_fcm.php: id, device_token -> stores the push token on the user.
require __DIR__ . '/common.php';

$id = id_param('id');
$token = param('device_token');
if (!find_user($id)) {
    fail('Unknown user');
}
query('UPDATE users SET device_token = ? WHERE id = ?', [$token, $id]);
ok('Device token updated');
