<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// reset_pass.php: id, oldPass, newPass -> sets the new password when the old one matches.
require __DIR__ . '/common.php';

$user = find_user(id_param('id'));
$newPass = param('newPass');
if (!$user) {
    fail('Unknown user');
}
if (!password_verify(param('oldPass'), $user['password'])) {
    fail('Old password is incorrect');
}
if ($newPass === '') {
    fail('New password is empty');
}
query('UPDATE users SET password = ? WHERE id = ?', [password_hash($newPass, PASSWORD_DEFAULT), $user['id']]);
ok('Password changed successfully');
