<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// edit_profile.php: id, name, role, phone, privacy, territory -> the updated user.
require __DIR__ . '/common.php';

$id = id_param('id');
$name = param('name');
$phone = param('phone');
$privacy = param('privacy') === 'private' ? 'private' : 'public';
if (!find_user($id)) {
    fail('Unknown user');
}
if ($name === '' || $phone === '') {
    fail('All fields are compulsory');
}
query('UPDATE users SET name = ?, role = ?, phone = ?, privacy = ?, territory = ? WHERE id = ?',
    [$name, param('role'), $phone, $privacy, param('territory'), $id]);
ok('Profile updated successfully', ['user' => find_user($id)]);
